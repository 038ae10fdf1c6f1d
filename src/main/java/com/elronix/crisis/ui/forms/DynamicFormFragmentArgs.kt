/*
 * Carries the single form argument for the dynamic form screen and converts it to and from a
 * Bundle under the key "form". toBundle checks at run time which interface Form implements to
 * choose how to store it, and fromBundle reads that same key back.
 */
package com.elronix.crisis.ui.forms

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavArgs
import com.elronix.crisis.models.Form
import java.io.Serializable
import kotlin.jvm.JvmStatic

data class DynamicFormFragmentArgs(
  val form: Form?,
) : NavArgs {
  fun toBundle(): Bundle {
    val result = Bundle()
    // Parcelable is checked first, so if Form implements both interfaces it is stored as a
    // Parcelable.
    if (Parcelable::class.java.isAssignableFrom(Form::class.java)) {
      result.putParcelable("form", this.form as Parcelable?)
    } else if (Serializable::class.java.isAssignableFrom(Form::class.java)) {
      result.putSerializable("form", this.form as Serializable?)
    } else {
      throw UnsupportedOperationException(Form::class.java.name +
          " must implement Parcelable or Serializable or must be an Enum.")
    }
    return result
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): DynamicFormFragmentArgs {
      // The class loader is set so that a stored Parcelable's class can be resolved when the value
      // is read.
      bundle.classLoader = DynamicFormFragmentArgs::class.java.classLoader
      val __form : Form?
      if (bundle.containsKey("form")) {
        if (Parcelable::class.java.isAssignableFrom(Form::class.java) ||
            Serializable::class.java.isAssignableFrom(Form::class.java)) {
          __form = bundle.get("form") as Form?
        } else {
          throw UnsupportedOperationException(Form::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
      } else {
        // The key must be present even though the value may be null; a bundle mapping "form" to
        // null yields args with a null form.
        throw IllegalArgumentException("Required argument \"form\" is missing and does not have an android:defaultValue")
      }
      return DynamicFormFragmentArgs(__form)
    }
  }
}
