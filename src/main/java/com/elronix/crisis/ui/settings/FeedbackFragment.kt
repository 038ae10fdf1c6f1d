/*
 * Collects a free-text message and sends it, along with the signed-in user's name, phone and
 * email, to the "sendFeedback" callable cloud function. onCreateView inflates the layout, keeps
 * the text field and wires the submit button to sendFeedback. sendFeedback checks the text,
 * fetches the current user through a callback, builds the payload and shows a loading indicator
 * while the call runs. On success a confirmation dialog leads back up the navigation stack. Blank
 * text, a missing user or a failed call each end in an error dialog instead.
 */
package com.elronix.crisis.ui.settings

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.navigation.fragment.findNavController
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.functions.FirebaseFunctions
import com.elronix.crisis.R
import com.elronix.crisis.managers.AppManager
import com.elronix.crisis.models.getFullName
import com.elronix.crisis.ui.BaseFragment
import com.elronix.crisis.utils.DialogHelper

class FeedbackFragment : BaseFragment() {
    /**
     * Set in onCreateView and read by sendFeedback, which can only be reached through the button
     * wired up after this assignment.
     */
    private lateinit var textInput: TextInputEditText

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.fragment_feedback, container, false)
        textInput = root.findViewById(R.id.feedback_text_input)

        // Button: "Submit" feedback
        val submitBtn: Button = root.findViewById(R.id.feedback_btn_submit)
        submitBtn.setOnClickListener { _ -> sendFeedback() }

        return root
    }



    private fun sendFeedback() {
        // The text is read once, before the asynchronous user lookup, so edits made after tapping
        // submit are not sent.
        val feedback = textInput.text.toString()

        // Whitespace-only input such as "   " counts as blank and ends at the "write a message"
        // error below.
        if (feedback.isNotBlank()) {
            // The user arrives through a callback and may be null, which leads to the retrieval
            // error instead of a send.
            AppManager.getCurrentUser { user ->
                if (user != null) {

                    // Create Map to be sent via cloud function
                    val mailData = hashMapOf(
                        "userName" to user.getFullName(),
                        "userPhone" to user.phoneNumber,
                        "userEmail" to user.email,
                        "body" to feedback,
                        "dest" to email
                    )

                    // Show loading dialog
                    showLoading("Sending...")

                    // Call cloud function to send feedback
                    val callableFunction = FirebaseFunctions.getInstance().getHttpsCallable("sendFeedback")
                    val callFunction = callableFunction.call(mailData)
                    callFunction.addOnSuccessListener {
                        Log.e(TAG, "'sendFeedback' Function - onSuccess")
                        // The loading indicator is hidden before the context check, so it is
                        // dismissed even when no dialog can follow.
                        hideLoading()
                        // A screen left before the answer came shows no dialog.
                        val dlg = MaterialDialog(context ?: return@addOnSuccessListener)
                        // The dialog cannot be cancelled, so the OK button is the only way out and
                        // the screen always pops back after the message is seen.
                        dlg.cancelable(false)
                        dlg.title(text = "Feedback Sent!")
                        dlg.message(text ="You will be contacted if any further information is needed, thank you.")
                        dlg.positiveButton(text = "OK"){
                            findNavController().navigateUp()
                        }
                        dlg.show()
                    }.addOnFailureListener { error ->
                        Log.e(TAG, "'sendFeedback' Function - onFailure", error)
                        hideLoading()
                        // context is passed on as it is here and may be null if the fragment has
                        // already been detached.
                        DialogHelper.showError(context, "Failed to send feedback, please check your internet connection and try again.")
                    }
                } else {
                    DialogHelper.showError(context, "Failed to retrieve your user information, please logout and try again.")
                }
            }
        } else {
            DialogHelper.showError(context, "You must write a message before it can be sent.")
        }
    }

    companion object {
        private const val TAG = "Feedback"
        /**
         * Sent as the "dest" field of every feedback payload.
         */
        private const val email = "info@developer.example"
    }
}
