/*
 * Carries the one required drill flag into FlashTypeFragment and converts it to and from a Bundle
 * under the key "isDrill". fromBundle throws IllegalArgumentException when the key is absent
 * rather than assuming false.
 */
package com.elronix.crisis.ui.flash.create

import android.os.Bundle

import androidx.navigation.NavArgs

data class FlashTypeFragmentArgs(
  val isDrill: Boolean
) : NavArgs {
  fun toBundle(): Bundle {
    val result = Bundle()
    result.putBoolean("isDrill", this.isDrill)
    return result
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): FlashTypeFragmentArgs {
      // The Bundle's class loader is set to this class's loader before any value is read.
      bundle.classLoader = FlashTypeFragmentArgs::class.java.classLoader
      val __isDrill : Boolean
      if (bundle.containsKey("isDrill")) {
        __isDrill = bundle.getBoolean("isDrill")
      } else {
        throw IllegalArgumentException("Required argument \"isDrill\" is missing and does not have an android:defaultValue")
      }
      return FlashTypeFragmentArgs(__isDrill)
    }
  }
}
