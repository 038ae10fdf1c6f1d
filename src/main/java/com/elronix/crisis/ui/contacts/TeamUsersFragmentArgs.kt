/*
 * Holds the three navigation arguments for the team users screen as a NavArgs value and converts
 * them to and from an Android Bundle under fixed string keys. toBundle writes each field under its
 * own property name, and fromBundle reads those same keys back, so the key strings in both methods
 * must stay identical.
 */
package com.elronix.crisis.ui.contacts

import android.os.Bundle
import androidx.navigation.NavArgs

/**
 * Because userRefPaths is an Array, the equals and hashCode of this data class compare it by
 * reference, not by its elements.
 */
data class TeamUsersFragmentArgs(
  val teamRefPath: String,
  val teamName: String,
  val userRefPaths: Array<String>
) : NavArgs {
  fun toBundle(): Bundle {
    val result = Bundle()
    result.putString("teamRefPath", this.teamRefPath)
    result.putString("teamName", this.teamName)
    result.putStringArray("userRefPaths", this.userRefPaths)
    return result
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): TeamUsersFragmentArgs {
      bundle.classLoader = TeamUsersFragmentArgs::class.java.classLoader
      // Every argument is required: a missing key and a key holding null both throw
      // IllegalArgumentException, so fromBundle never returns a partly filled object.
      val __teamRefPath : String?
      if (bundle.containsKey("teamRefPath")) {
        __teamRefPath = bundle.getString("teamRefPath")
        if (__teamRefPath == null) {
          throw IllegalArgumentException("Argument \"teamRefPath\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"teamRefPath\" is missing and does not have an android:defaultValue")
      }
      val __teamName : String?
      if (bundle.containsKey("teamName")) {
        __teamName = bundle.getString("teamName")
        if (__teamName == null) {
          throw IllegalArgumentException("Argument \"teamName\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"teamName\" is missing and does not have an android:defaultValue")
      }
      val __userRefPaths : Array<String>?
      if (bundle.containsKey("userRefPaths")) {
        __userRefPaths = bundle.getStringArray("userRefPaths")
        if (__userRefPaths == null) {
          throw IllegalArgumentException("Argument \"userRefPaths\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"userRefPaths\" is missing and does not have an android:defaultValue")
      }
      return TeamUsersFragmentArgs(__teamRefPath, __teamName, __userRefPaths)
    }
  }
}
