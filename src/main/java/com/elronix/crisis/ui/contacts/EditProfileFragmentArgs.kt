/*
 * Carries the single required user argument for the edit profile screen, both into a Bundle and
 * back out of one. toBundle checks at runtime which interface User implements, preferring
 * Parcelable over Serializable, and throws UnsupportedOperationException if neither applies.
 * fromBundle requires the "user" key with a non-null value and throws IllegalArgumentException
 * otherwise.
 */
package com.elronix.crisis.ui.contacts

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavArgs
import com.elronix.crisis.models.User
import java.io.Serializable

data class EditProfileFragmentArgs(
  val user: User
) : NavArgs {
  fun toBundle(): Bundle {
    val result = Bundle()
    if (Parcelable::class.java.isAssignableFrom(User::class.java)) {
      result.putParcelable("user", this.user as Parcelable)
    } else if (Serializable::class.java.isAssignableFrom(User::class.java)) {
      result.putSerializable("user", this.user as Serializable)
    } else {
      throw UnsupportedOperationException(User::class.java.name +
          " must implement Parcelable or Serializable or must be an Enum.")
    }
    return result
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): EditProfileFragmentArgs {
      // The bundle is given this class's loader so that a stored User can be rebuilt from its
      // marshalled form.
      bundle.setClassLoader(EditProfileFragmentArgs::class.java.classLoader)
      val __user : User?
      if (bundle.containsKey("user")) {
        if (Parcelable::class.java.isAssignableFrom(User::class.java) ||
            Serializable::class.java.isAssignableFrom(User::class.java)) {
          // The untyped get accepts either form written by toBundle. A stored null passes the cast
          // and is rejected just below.
          __user = bundle.get("user") as User?
          if (__user == null) {
            throw IllegalArgumentException("Argument \"user\" is marked as non-null but was passed a null value.")
          }
        } else {
          throw UnsupportedOperationException(User::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"user\" is missing and does not have an android:defaultValue")
      }
      return EditProfileFragmentArgs(__user)
    }
  }
}
