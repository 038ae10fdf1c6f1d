/*
 * Shows MaterialDialog popups from static helpers. Most of them check AppManager's popup-active
 * flag, so only one helper dialog is open at a time, and a call made while the flag is set is
 * dropped without notice. Each guarded dialog sets the flag as it is built and clears it in its
 * button handlers. showTodoDialog skips the flag entirely.
 */
package com.elronix.crisis.utils

import android.content.Context
import android.text.InputType
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.input.getInputField
import com.afollestad.materialdialogs.input.input
import com.elronix.crisis.R
import com.elronix.crisis.managers.AppManager

class DialogHelper {

  companion object {

    fun showSimpleDialog(context: Context?,
                         title: String,
                         message: String,
                         positiveCallback: (() -> Unit)? = null) {
      // With a null context nothing is shown and the callback never runs.
      context?.let {
        if (AppManager.isPopupActive().not()) {
          MaterialDialog(it).apply {
            AppManager.setPopupActive(true)
            title(text = title)
            message(text = message)
            // Not cancelable, so the dialog closes only through its button, which clears the popup
            // flag; a back press cannot leave the flag set.
            cancelable(false)
            positiveButton {
              it.dismiss()
              AppManager.setPopupActive(false)

              positiveCallback?.invoke()
            }

          }.show()
        }
      }
    }

    fun showError(context: Context?,
                  message: String,
                  closedCallback: (() -> Unit)? = null) {
      context?.let {
        if (AppManager.isPopupActive().not()) {
          MaterialDialog(it).apply {
            AppManager.setPopupActive(true)

            title(R.string.title_error)

            message(text = message)
            cancelable(false)

            positiveButton {
              it.dismiss()
              AppManager.setPopupActive(false)

              // The flag is cleared before the callback runs, so the callback can open another
              // helper dialog.
              closedCallback?.invoke()
            }
          }.show()
        }
      }
    }

    fun showTextEditor(context: Context?,
                       dialogTitle: String,
                       dialogDescription: String? = null,
                       prefillText: String? = null,
                       callback: (String) -> Unit) {
      context?.let {
        if (AppManager.isPopupActive().not()) {
          MaterialDialog(it).apply {
            AppManager.setPopupActive(true)
            cancelable(false)

            title(text = dialogTitle)
            if (dialogDescription != null) {
              message(text = dialogDescription)
            }

            // allowEmpty lets the positive button accept empty input, so the callback can receive
            // "".
            input(prefill = prefillText,
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_FLAG_MULTI_LINE,
                allowEmpty = true)

            // Only clears the flag; the callback is not called on this path.
            negativeButton {
              AppManager.setPopupActive(false)
            }

            // The label is "Update" whenever a prefill is passed, even an empty one. The entered
            // text is trimmed before it reaches the callback.
            positiveButton(
                text = if (prefillText != null) "Update" else "Finish",
                click = {
                  val text = this.getInputField().text.toString().trim()
                  AppManager.setPopupActive(false)
                  callback.invoke(text)
                })
          }.show()
        }
      }
    }

    /**
     * Takes a non-null context and does not check or set the popup flag, so it can show alongside
     * the other dialogs.
     */
    fun showTodoDialog(context: Context) {
      MaterialDialog(context).apply {
        title(text = "TODO")
        message(text = "Work in progress...")
        positiveButton {
          it.dismiss()
        }
      }.show()
    }

  }

}
