/*
 * Holds the fragment's three navigation arguments and converts them to and from a Bundle under the
 * keys "isDrill", "flashType" and "usersMapJson". All three are required. fromBundle throws
 * IllegalArgumentException when a key is missing or a string value is null, so the fragment never
 * sees a null flashType or usersMapJson.
 */
package com.elronix.crisis.ui.flash.create

import android.os.Bundle
import androidx.navigation.NavArgs
import kotlin.jvm.JvmStatic

data class FinishCreateFlashFragmentArgs(
  val isDrill: Boolean,
  val flashType: String,
  val usersMapJson: String
) : NavArgs {
    /**
     * Writes under the same keys fromBundle reads, so a round trip gives back an equal object.
     */
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putBoolean("isDrill", this.isDrill)
        result.putString("flashType", this.flashType)
        result.putString("usersMapJson", this.usersMapJson)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): FinishCreateFlashFragmentArgs {
            // The class loader is set before any value is read from the bundle.
            bundle.setClassLoader(FinishCreateFlashFragmentArgs::class.java.classLoader)
            val __isDrill : Boolean
            // The key is checked first because getBoolean returns false for an absent key, which
            // can't be told apart from a real false.
            if (bundle.containsKey("isDrill")) {
                __isDrill = bundle.getBoolean("isDrill")
            } else {
                throw IllegalArgumentException("Required argument \"isDrill\" is missing and does not have an android:defaultValue")
            }
            val __flashType : String?
            if (bundle.containsKey("flashType")) {
                // A key can be present with a null value, so null is rejected separately from
                // absence.
                __flashType = bundle.getString("flashType")
                if (__flashType == null) {
                    throw IllegalArgumentException("Argument \"flashType\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"flashType\" is missing and does not have an android:defaultValue")
            }
            val __usersMapJson : String?
            if (bundle.containsKey("usersMapJson")) {
                __usersMapJson = bundle.getString("usersMapJson")
                if (__usersMapJson == null) {
                    throw IllegalArgumentException("Argument \"usersMapJson\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"usersMapJson\" is missing and does not have an android:defaultValue")
            }
            return FinishCreateFlashFragmentArgs(__isDrill, __flashType, __usersMapJson)
        }
    }
}
