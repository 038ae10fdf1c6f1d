package com.elronix.crisis.extensions

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.Fragment

//extension function for hiding the soft keyboard. Just call "this.hideKeyboard()"
// inside whatever activity it is you are hoping to hide the keyboard on.
fun Context.hideKeyboard(view: View) {
    view.clearFocus()
    val imm: InputMethodManager = getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
    // Hiding needs the token of the window that holds the view.
    imm.hideSoftInputFromWindow(view.windowToken, 0)
}

fun Activity.hideKeyboard() {
    // With nothing focused there is no view to take a window token from, so nothing is hidden.
    if (currentFocus != null) this.hideKeyboard(currentFocus!!)
}

/**
 * Does nothing when the fragment is not attached to an activity.
 */
fun Fragment.hideKeyboard() {
    activity?.hideKeyboard()
}

fun Activity.showKeyboard(view: View) {
    val imm: InputMethodManager = getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
    // SHOW_IMPLICIT is only a request, and the system may ignore it.
    imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
}

@JvmName("hideKeyboardFrom")
fun hideKeyboard(context: Context, view: View) {
    context.hideKeyboard(view)
}
