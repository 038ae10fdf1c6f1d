/*
 * Runs a three-question yes/no health screener that also needs a drawn signature, then saves the
 * result to Firebase. Each radio group feeds one shared listener, which stores a nullable answer
 * and calls checkValidation to enable or disable submit. Tapping the signature image opens
 * SignatureActivity, and onActivityResult decodes the returned file into signatureBitmap.
 * Submitting follows a fixed chain: upload the signature to Storage, write a completedForms
 * document, log a FormLog, then navigate up. The loading indicator stays up across that chain and
 * is hidden on a failure, after logging, or on resume.
 */
package com.elronix.crisis.ui.forms

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import androidx.navigation.findNavController
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.NavigationUI
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.ktx.storage
import com.elronix.crisis.R
import com.elronix.crisis.extensions.toSimpleDateString
import com.elronix.crisis.managers.AppManager
import com.elronix.crisis.managers.LogManager
import com.elronix.crisis.models.getFullName
import com.elronix.crisis.models.logging.FormLog
import com.elronix.crisis.ui.BaseFragment
import com.elronix.crisis.ui.library.FileViewerActivity
import com.elronix.crisis.utils.DialogHelper
import java.util.Date

class DailyHealthScreenerFragment : BaseFragment() {

    /**
     * Set once in onCreateView and reused for the date label and the signature screen title, so it
     * must be set before the signature image can be tapped.
     */
    lateinit var todayString: String

    lateinit var scrollView: ScrollView

    lateinit var viewQ1: View
    lateinit var viewQ2: View
    lateinit var viewQ3: View

    /**
     * Null means the question is still unanswered, true means yes and false means no.
     */
    private var answerQ1: Boolean? = null
    private var answerQ2: Boolean? = null
    private var answerQ3: Boolean? = null

    lateinit var radioGroupQ1: RadioGroup
    lateinit var radioGroupQ2: RadioGroup
    lateinit var radioGroupQ3: RadioGroup

    /**
     * Filled only by onActivityResult; while it is null, checkValidation keeps submit disabled.
     */
    private var signatureBitmap: Bitmap? = null
    private lateinit var signatureImageView: ImageView

    lateinit var btnSubmit: Button

    /**
     * Fixed reference to the form definition document, stored as the "form" field of every
     * completed record.
     */
    private val dailyHealthFormDocumentRef = Firebase.firestore.collection("forms").document("2e6KGb600qt0gw9PXrmg")

    /**
     * Read from resources on each access, so it needs the fragment to be attached.
     */
    private val healthPdfUrl get() = getString(R.string.daily_health_screener_document_url)

    // Shared listener for all radio groups
    private val sharedCheckChangeListener = object : RadioGroup.OnCheckedChangeListener {
        // The checked ids are distinct across all three groups, so checkedId alone picks which
        // answer to set; an id not listed leaves the answers unchanged but still re-runs
        // validation.
        override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
            when (checkedId) {
                R.id.daily_health_radio_q1_no -> answerQ1 = false
                R.id.daily_health_radio_q1_yes -> answerQ1 = true

                R.id.daily_health_radio_q2_no -> answerQ2 = false
                R.id.daily_health_radio_q2_yes -> answerQ2 = true

                R.id.daily_health_radio_q3_no -> answerQ3 = false
                R.id.daily_health_radio_q3_yes -> answerQ3 = true
            }

            checkValidation()
        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val rootView = inflater.inflate(R.layout.fragment_daily_health_screener, container, false)

        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
        setHasOptionsMenu(true)

        todayString = Date().toSimpleDateString()

        val dateTextView = rootView.findViewById<TextView>(R.id.daily_health_text_date)
        dateTextView.text = "Today's Date: $todayString"

        scrollView = rootView.findViewById(R.id.daily_health_scroll_view)

        viewQ1 = rootView.findViewById(R.id.daily_health_q1)
        viewQ2 = rootView.findViewById(R.id.daily_health_q2)
        viewQ3 = rootView.findViewById(R.id.daily_health_q3)

        radioGroupQ1 = rootView.findViewById(R.id.daily_health_radio_group_q1)
        radioGroupQ1.setOnCheckedChangeListener(sharedCheckChangeListener)

        radioGroupQ2 = rootView.findViewById(R.id.daily_health_radio_group_q2)
        radioGroupQ2.setOnCheckedChangeListener(sharedCheckChangeListener)

        radioGroupQ3 = rootView.findViewById(R.id.daily_health_radio_group_q3)
        radioGroupQ3.setOnCheckedChangeListener(sharedCheckChangeListener)

        signatureImageView = rootView.findViewById(R.id.daily_health_signature_image)
        signatureImageView.setOnClickListener {
            // The result comes back through onActivityResult, matched on SIGNATURE_REQUEST_CODE.
            val intent = Intent(signatureImageView.context, SignatureActivity::class.java)
            intent.putExtra("FORM_TITLE", "Daily Health Screener: $todayString")

            startActivityForResult(intent, SignatureActivity.SIGNATURE_REQUEST_CODE)
        }

        btnSubmit = rootView.findViewById<Button>(R.id.daily_health_btn_submit)
        btnSubmit.setOnClickListener {
            submitAnswers()
        }

        return rootView
    }

    /**
     * Submit is enabled only when every answer and the signature are present; for example, with Q1
     * and Q2 answered and a signature drawn, it stays disabled until Q3 is answered.
     */
    private fun checkValidation() {
        val q1Complete = answerQ1 != null
        val q2Complete = answerQ2 != null
        val q3Complete = answerQ3 != null
        val signatureComplete = signatureBitmap != null

        btnSubmit.isEnabled = (q1Complete && q2Complete && q3Complete && signatureComplete)
    }

    /**
     * The !! operators assume the answers and signature are set, which checkValidation requires
     * before it enables the button. Answers are kept as single-entry maps keyed by the full
     * question text, in Q1 to Q3 order.
     */
    private fun submitAnswers() {
        showLoading("Uploading...")

        val joinedAnswersArrayList = ArrayList<HashMap<String, Any>>()

        val q1QuestionString = "Within the last 10 days, have you been diagnosed with COVID-19 or had a test confirming you have the virus?"
        joinedAnswersArrayList.add(hashMapOf(q1QuestionString to answerQ1!!))

        val q2QuestionString = "Do you live in the same household with, or have you had to close contact in the past 14 days with someone who has been in isolation for COVID-19 or had a test confirming they have the virus?"
        joinedAnswersArrayList.add(hashMapOf(q2QuestionString to answerQ2!!))

        val q3QuestionString = "Have you had any one or more of these symptoms today or within the past 24 hours, which is new or not explained by a reason other than possibly having COVID-19?"
        joinedAnswersArrayList.add(hashMapOf(q3QuestionString to answerQ3!!))


        // document() with no path only creates a reference with a new auto id and writes nothing
        // yet; that id also names the Storage folder, so the signature file and the record share
        // it.
        val completedFormRef = Firebase.firestore.collection("completedForms").document()

        // Upload signature
        val signatureFileName = "Signature.jpg"
        val signatureStorageRef = Firebase.storage.reference
            .child("forms")
            .child(completedFormRef.id + "/" + signatureFileName)

        // A null download URI means the upload failed; on success the signature URL is appended as
        // the fourth entry, and the loading indicator stays visible until logging finishes.
        AppManager.uploadImageToStorage(signatureBitmap!!, signatureStorageRef) { downloadUri ->
            if (downloadUri != null) {
                joinedAnswersArrayList.add(hashMapOf("Signature" to downloadUri.toString()))

                uploadAnswersToCompletedFormsCollection(completedFormRef, joinedAnswersArrayList)
            }
            else {
                hideLoading()
                DialogHelper.showError(requireContext(), "Failed to upload signature, please check your Internet connection and try again.")
            }
        }
    }

    private fun uploadAnswersToCompletedFormsCollection(completedFormRef: DocumentReference, joinedAnswersArrayList: ArrayList<HashMap<String, Any>>) {
        // serverTimestamp is filled in by Firestore when the write lands, so the date comes from
        // the server, not the device clock.
        val completedFormData = hashMapOf("answers" to joinedAnswersArrayList,
            "date" to FieldValue.serverTimestamp(),
            "form" to dailyHealthFormDocumentRef,
            "user" to AppManager.currentUserRef)

        completedFormRef
            .set(completedFormData)
            .addOnSuccessListener {
                // The log entry is written only after the record is saved, so each log points at
                // an existing document.
                logCompletedForm("Daily Health Screener", completedFormRef)
            }
            .addOnFailureListener {
                hideLoading()
                DialogHelper.showError(context, "Failed to upload answers, please check your Internet connection and try again.")
            }
    }

    private fun logCompletedForm(formTitle: String, completedFormRef: DocumentReference) {
        AppManager.getCurrentUser { currentUser ->
            val log = FormLog(FormLog.Type.completed.toString(),
                "${currentUser?.getFullName()} completed the $formTitle form.",
                completedFormRef)
            // The log callback's argument is ignored, so the screen closes whether or not the log
            // call succeeded.
            LogManager.log(log) { _ ->
                this.hideLoading()

                findNavController().navigateUp()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only a successful signature result that carries data is handled; cancelled or unrelated
        // results leave the current signature unchanged.
        if (requestCode == SignatureActivity.SIGNATURE_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {

            val bundle = data.extras
            if (bundle != null) {
                val signaturePath = bundle.getString("SIGNATURE_PATH")

                if (signaturePath != null) {
                    // BitmapFactory.decodeFile returns null if the file cannot be decoded, and
                    // checkValidation then keeps submit disabled.
                    signatureBitmap = BitmapFactory.decodeFile(signaturePath)
                    signatureImageView.setImageBitmap(signatureBitmap)

                    checkValidation()
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing first drops items added by the activity or other fragments, so only this form's
        // menu is shown.
        menu.clear()
        super.onCreateOptionsMenu(menu, inflater)

        inflater.inflate(R.menu.dynamic_form_menu, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            R.id.form_menu_document_info -> {

                // The indicator shown here is hidden again by onResume when the user comes back
                // from FileViewerActivity.
                this.showLoading()

                val intent = Intent(context, FileViewerActivity::class.java)
                intent.putExtra("DOWNLOAD_PATH", healthPdfUrl)
                intent.putExtra("FILE_TITLE", "Daily Health Screener PDF")
                context?.startActivity(intent)
            }
        }

        // The item is still passed to NavigationUI afterwards; it returns true only if the id
        // matches a navigation destination, and otherwise the call falls back to super.
        return NavigationUI.onNavDestinationSelected(
            item,
            requireView().findNavController()
        )
                || super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        // onResume also runs after returning from SignatureActivity or the file viewer, which
        // clears any indicator those paths left showing.
        super.onResume()
        // Make sure the loading indicator is hidden
        this.hideLoading()
    }
}
