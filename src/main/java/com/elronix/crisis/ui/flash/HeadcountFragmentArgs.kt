/*
 * Converts the six navigation arguments of a headcount screen between a typed value and an Android
 * Bundle. toBundle writes each field under a key equal to its property name, and fromBundle reads
 * the same literal keys back, so both methods must change together when a field is added or
 * renamed. None of the arguments has a default: fromBundle throws IllegalArgumentException at the
 * first key that is absent, or at a string key that is present but holds null.
 */
package com.elronix.crisis.ui.flash

import android.os.Bundle
import androidx.navigation.NavArgs

/**
 * Every constructor property is non-null, and data class equality compares all of them, so a
 * toBundle then fromBundle round trip yields an equal instance.
 */
data class HeadcountFragmentArgs(
  val rollcallRefPath: String,
  val rollcallTitle: String,
  val rollcallType: String,
  val rcDescription: String,
  val rollcallUsersMapJson: String,
  val isActive: Boolean
) : NavArgs {
  @Suppress("CAST_NEVER_SUCCEEDS")
  fun toBundle(): Bundle {
    val result = Bundle()
    // These keys must match the literals that fromBundle checks, character for character.
    result.putString("rollcallRefPath", this.rollcallRefPath)
    result.putString("rollcallTitle", this.rollcallTitle)
    result.putString("rollcallType", this.rollcallType)
    result.putString("rcDescription", this.rcDescription)
    result.putString("rollcallUsersMapJson", this.rollcallUsersMapJson)
    result.putBoolean("isActive", this.isActive)
    return result
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): HeadcountFragmentArgs {
      // Sets the loader the bundle uses to unparcel its contents, before any key is read.
      bundle.setClassLoader(HeadcountFragmentArgs::class.java.classLoader)
      // Every string argument follows this pattern: containsKey tells an absent key apart from one
      // stored as null, because getString returns null in both cases, and each case throws its own
      // message.
      val __rollcallRefPath : String?
      if (bundle.containsKey("rollcallRefPath")) {
        __rollcallRefPath = bundle.getString("rollcallRefPath")
        if (__rollcallRefPath == null) {
          throw IllegalArgumentException("Argument \"rollcallRefPath\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"rollcallRefPath\" is missing and does not have an android:defaultValue")
      }
      val __rollcallTitle : String?
      if (bundle.containsKey("rollcallTitle")) {
        __rollcallTitle = bundle.getString("rollcallTitle")
        if (__rollcallTitle == null) {
          throw IllegalArgumentException("Argument \"rollcallTitle\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"rollcallTitle\" is missing and does not have an android:defaultValue")
      }
      val __rollcallType : String?
      if (bundle.containsKey("rollcallType")) {
        __rollcallType = bundle.getString("rollcallType")
        if (__rollcallType == null) {
          throw IllegalArgumentException("Argument \"rollcallType\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"rollcallType\" is missing and does not have an android:defaultValue")
      }
      val __rcDescription : String?
      if (bundle.containsKey("rcDescription")) {
        __rcDescription = bundle.getString("rcDescription")
        if (__rcDescription == null) {
          throw IllegalArgumentException("Argument \"rcDescription\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"rcDescription\" is missing and does not have an android:defaultValue")
      }
      val __rollcallUsersMapJson : String?
      if (bundle.containsKey("rollcallUsersMapJson")) {
        __rollcallUsersMapJson = bundle.getString("rollcallUsersMapJson")
        if (__rollcallUsersMapJson == null) {
          throw IllegalArgumentException("Argument \"rollcallUsersMapJson\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"rollcallUsersMapJson\" is missing and does not have an android:defaultValue")
      }
      // The Boolean needs only the presence check, since getBoolean returns false for an absent
      // key and could not otherwise tell missing from false.
      val __isActive : Boolean
      if (bundle.containsKey("isActive")) {
        __isActive = bundle.getBoolean("isActive")
      } else {
        throw IllegalArgumentException("Required argument \"isActive\" is missing and does not have an android:defaultValue")
      }
      // Each nullable local is smart-cast to String here because every null path above has already
      // thrown. For example, a bundle holding all five strings but no isActive key throws at the
      // isActive check and never reaches this line.
      return HeadcountFragmentArgs(__rollcallRefPath, __rollcallTitle, __rollcallType, __rcDescription, __rollcallUsersMapJson, __isActive)
    }
  }
}
