/*
 * Holds the three plan-details arguments and converts them to and from a Bundle. toBundle always
 * writes all three keys. fromBundle throws IllegalArgumentException when any key is absent or when
 * planRefPath is null, but it accepts planName as a present key with a null value.
 */
package com.elronix.crisis.ui.erp

import android.os.Bundle
import androidx.navigation.NavArgs
import kotlin.jvm.JvmStatic

data class PlanDetailsFragmentArgs(
  val planRefPath: String,
  val planName: String?,
  val isTemplate: Boolean
) : NavArgs {
  fun toBundle(): Bundle {
    val result = Bundle()
    result.putString("planRefPath", this.planRefPath)
    result.putString("planName", this.planName)
    result.putBoolean("isTemplate", this.isTemplate)
    return result
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): PlanDetailsFragmentArgs {
      // Sets the class loader before anything is read from the bundle.
      bundle.classLoader = PlanDetailsFragmentArgs::class.java.classLoader
      val __planRefPath : String?
      if (bundle.containsKey("planRefPath")) {
        __planRefPath = bundle.getString("planRefPath")
        if (__planRefPath == null) {
          throw IllegalArgumentException("Argument \"planRefPath\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"planRefPath\" is missing and does not have an android:defaultValue")
      }
      // Only the key is required here: a bundle holding planName = null passes the check and
      // yields a null planName.
      val __planName : String?
      if (bundle.containsKey("planName")) {
        __planName = bundle.getString("planName")
      } else {
        throw IllegalArgumentException("Required argument \"planName\" is missing and does not have an android:defaultValue")
      }
      val __isTemplate : Boolean
      // The key is checked first because getBoolean alone would silently return false for a
      // missing isTemplate.
      if (bundle.containsKey("isTemplate")) {
        __isTemplate = bundle.getBoolean("isTemplate")
      } else {
        throw IllegalArgumentException("Required argument \"isTemplate\" is missing and does not have an android:defaultValue")
      }
      return PlanDetailsFragmentArgs(__planRefPath, __planName, __isTemplate)
    }
  }
}
