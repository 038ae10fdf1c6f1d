/*
 * Converts the one required string argument, userRefPath, to and from a Bundle. toBundle stores it
 * under the key "userRefPath". fromBundle reads it back and throws IllegalArgumentException when
 * the key is absent or holds null.
 */
package com.elronix.crisis.ui.contacts

import android.os.Bundle
import androidx.navigation.NavArgs

data class ProfileFragmentArgs(
    val userRefPath: String
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putString("userRefPath", this.userRefPath)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): ProfileFragmentArgs {
            bundle.classLoader = ProfileFragmentArgs::class.java.classLoader
            val __userRefPath : String?
            if (bundle.containsKey("userRefPath")) {
                __userRefPath = bundle.getString("userRefPath")
                // A key that is present but holds null is rejected the same way as a missing key,
                // so every built instance has a non-null userRefPath.
                if (__userRefPath == null) {
                    throw IllegalArgumentException("Argument \"userRefPath\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"userRefPath\" is missing and does not have an android:defaultValue")
            }
            return ProfileFragmentArgs(__userRefPath)
        }
    }
}
