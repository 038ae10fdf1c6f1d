package com.elronix.crisis.ui.forms

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.bumptech.glide.Glide
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.ktx.storage
import com.elronix.crisis.R
import com.elronix.crisis.extensions.toDp
import com.elronix.crisis.extensions.toFile
import com.elronix.crisis.managers.AppManager
import com.elronix.crisis.managers.LogManager
import com.elronix.crisis.models.Form
import com.elronix.crisis.models.getFullName
import com.elronix.crisis.models.logging.FormLog
import com.elronix.crisis.ui.BaseFragment
import com.elronix.crisis.utils.DialogHelper
import com.elronix.crisis.utils.PhotoPickerHelper

class DynamicFormFragment : BaseFragment() {

    // UI
    private lateinit var dynamicLayout: LinearLayout
    /**
     * Holds answer views in field order: boolean radio groups and signature image views.
     */
    private val answerViews = ArrayList<View>()
    private var btnSubmit: Button? = null
    private var activeImageView: ImageView? = null
    /**
     * Set on tap so the signature result is drawn into the view that launched it.
     */
    private var activeSignatureImageView: ImageView? = null


    // Logic
    private val args: DynamicFormFragmentArgs by navArgs()
    private lateinit var form: Form
    /**
     * Key is the question index as a string, value is the signature file path.
     */
    private var signaturePathsMap = HashMap<String, String>()
    private var imagePathsMap = HashMap<String, String>()
    private var activeImageQuestionIndex: Long? = null


    // Helpers
    private val TAG = "DynamicForm"

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_dynamic_form, container, false)

        // Without form data the view is still returned, but nothing is built or wired. The
        // dialog's dismissal navigates back.
        args.form?.let {
            // Data Variables
            form = it

            // Views
            dynamicLayout = view.findViewById(R.id.form_dynamic_layout)
            btnSubmit = view.findViewById<Button>(R.id.form_btn_submit).apply {
                setOnClickListener { submitForm() }
            }

            // Form description
            view.findViewById<TextView>(R.id.form_description_text).text = form.description ?: "Unknown Directions"

            // Create dynamic UI for form
            createDynamicUI()
        } ?: run { // When form data not passed in or parsed
            DialogHelper.showError(requireContext(), "Failed to load form data.") { findNavController().navigateUp() }
        }

        return view

    }




    private fun createDynamicUI() {
        // A null fields list builds no questions. Types other than "boolean" and "signature" add
        // nothing, not even their title.
        form.fields?.forEachIndexed { index, questionMap ->
            // Question Variables
            val questionName = questionMap["title"].toString()
            val questionType = questionMap["type"].toString()
            // Numbering starts at 1, e.g. index 0 shows "1. <title>".
            val questionTitle = "${index + 1}. $questionName"

            // Question Container
            val questionWrapperLayout = LinearLayout(requireContext()).apply {
                // Layout Params
                val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                params.setMargins(0, 0, 0, 24.toDp())
                layoutParams = params
                orientation = LinearLayout.VERTICAL
                // The wrapper's tag is the field index, matching its answer view.
                tag = index
            }

            // Question Text
            val questionText = TextView(requireContext()).apply {
                text = questionTitle
                setTypeface(typeface, android.graphics.Typeface.BOLD)
                setTextColor(ContextCompat.getColor(context, R.color.colorPrimary))
            }
            questionWrapperLayout.addView(questionText)


            // Question answer view by type
            when(questionType) {
                "boolean" -> {
                    val radioGroup = createBooleanView(index)
                    questionWrapperLayout.addView(radioGroup)
                    dynamicLayout.addView(questionWrapperLayout)
                }

                "signature" -> {
                    val signatureView = createSignatureView(index)
                    questionWrapperLayout.addView(signatureView)
                    dynamicLayout.addView(questionWrapperLayout)
                }




            }


        }
    }

   private fun createBooleanView(questionIndex: Int): RadioGroup {
        // Radio Group
        val radioGroup = RadioGroup(requireContext()).apply {
            // Layout Params
            val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            params.setMargins(0, 0, 0, 24.toDp())
            layoutParams = params
            tag = questionIndex
        }
        answerViews.add(radioGroup)

       // True radio button
       RadioButton(requireContext()).apply {
           text = "Yes"
           setTextColor(ContextCompat.getColor(context, R.color.colorPrimary))
       }.also { radioGroup.addView(it) }


       // False radio button
       RadioButton(requireContext()).apply {
           text = "No"
           setTextColor(ContextCompat.getColor(context, R.color.colorPrimary))
       }.also { radioGroup.addView(it) }


        return radioGroup
    }














    private fun createSignatureView(questionIndex: Int): LinearLayout {
        // Parent Layout
        val signatureContainer = LinearLayout(requireContext()).apply {
            // Layout Params
            val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            params.setMargins(0, 0, 0, 24.toDp())
            layoutParams = params
            orientation = LinearLayout.VERTICAL
        }

        // Signature ImageView
        val signatureImageView = ImageView(requireContext()).apply {
            // The height is 400 raw pixels, while the line below is sized in dp.
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 400)
            tag = questionIndex
            setOnClickListener {
                // Set Signature ImageView for selection so the signature can be loaded if Intent is successful
                activeSignatureImageView = this

                // Start Signature Intent
                val intent = Intent(requireContext(), SignatureActivity::class.java)
                intent.putExtra("QUESTION_INDEX", questionIndex)
                intent.putExtra("FORM_TITLE", form.title)
                // QUESTION_INDEX is expected back in the result, so the returned path can be filed
                // under the right question.
                this@DynamicFormFragment.startActivityForResult(intent, SignatureActivity.SIGNATURE_REQUEST_CODE)

            }
        }
        answerViews.add(signatureImageView)
        signatureContainer.addView(signatureImageView)


        // Signature Line View
        val signatureLine = View(requireContext()).apply {
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 6.toDp())
            setBackgroundColor(Color.BLACK)
        }

        signatureContainer.addView(signatureLine)
        return signatureContainer
    }


    /**
     * Generates an answers array of all [answerViews] contained in [dynamicLayout]. If one of the fields is not complete
     * this function will return **null**. A missing signature also shows an error dialog.
     */
    private fun generateAnswersArray(): ArrayList<HashMap<String, Any>>? {
        // The loop keeps going after the first gap, so every missing signature shows its own
        // dialog.
        var incompleteForm = false
        val answersArray = ArrayList<HashMap<String, Any>>()

        for (view in answerViews) {
            // Question Variables
            val questionIndex = view.tag as Int
            val questionMap = form.fields!![questionIndex]
            val type = questionMap["type"].toString()


            // Determine question type for answer
            when(type) {
                "signature" -> if (!signaturePathsMap.containsKey(questionIndex.toString())) {
                    incompleteForm = true
                    DialogHelper.showError(requireContext(), "Signature Required")
                }


                "boolean" -> {
                    val radioGroup = view as RadioGroup
                    if (radioGroup.checkedRadioButtonId != -1) {
                        val selectedButtonId = radioGroup.checkedRadioButtonId
                        // RadioGroup gives each added button a generated id, so the checked id can
                        // be resolved to its button here.
                        val selectedButton = dynamicLayout.findViewById<RadioButton>(selectedButtonId)
                        val selectedBooleanString = selectedButton.text.toString()
                        // The "Yes" button stands for true, the "No" button for false
                        answersArray.add(hashMapOf(questionMap["title"].toString() to (selectedBooleanString == "Yes")))
                    } else incompleteForm = true
                }


            }
        }

        // If the incompleteForm boolean is true, this function will return null.
        // However, if the form is complete it will return the generated answers array that
        // will be uploaded to Firestore
        return if (incompleteForm) null else answersArray
    }


    private fun submitForm() {
        // Show loading dialog
        showLoading()

        // Generate answers array
        val answersArray = generateAnswersArray()

        // showLoading ran first, so it must be hidden before the error dialog appears.
        if (answersArray == null) { // Form has not been completed fully. Return and do not submit to Firestore Database
            hideLoading()
            DialogHelper.showError(requireContext(), "Form has not been completed.")
            return
        }

        // A Completed form reference is needed to upload signature and answers
        val completedFormRef = Firebase.firestore.collection("completedForms").document()

        // Upload signature, then answers array
        uploadSignatureToDatabase(completedFormRef, answersArray) { answersArrayWithSignature ->
            uploadAnswersToCompletedFormsCollection(completedFormRef, answersArrayWithSignature)
        }
    }


    private fun uploadSignatureToDatabase(
        completedFormRef: DocumentReference,
        answersArray: ArrayList<HashMap<String, Any>>,
        callback: (answersArray: ArrayList<HashMap<String, Any>>) -> Unit
    ) {
        // With no signatures, the answers go straight to the callback unchanged.
        if (signaturePathsMap.size == 0) { // No signatures were added to this form
            callback(answersArray)
            return
        }

        // Only one signature doc for form
        val bitmap = signaturePathsMap.values.first().let { BitmapFactory.decodeFile(it) }

        // Upload Signature Bitmap to Storage and get Download URL
        val participantSignatureRef = Firebase.storage.reference.child("forms").child("${completedFormRef.id}/Signature.jpg")
        // On success the loading dialog stays up. It is hidden only after the log entry is
        // written.
        AppManager.uploadImageToStorage(bitmap, participantSignatureRef) { participantSignatureUrl ->
            participantSignatureUrl?.let { url -> // Download url of signature image was successful, add to answers array
                answersArray.add(hashMapOf("Signature" to url.toString()))
                callback(answersArray)
            } ?: run { // Signature download url retrieval failed
                // On failure nothing is written to Firestore, and the form can be submitted again.
                hideLoading()
                DialogHelper.showError(context, "Failed to upload signature, please check your Internet connection and try again.")
            }
        }
    }








    private fun uploadAnswersToCompletedFormsCollection(completedFormRef: DocumentReference, answersArray: ArrayList<HashMap<String, Any>>) {
        // Add Map to Firestore
        completedFormRef.set(hashMapOf(
            "answers" to answersArray,
            "date" to FieldValue.serverTimestamp(),
            "form" to form.reference,
            "user" to AppManager.currentUserRef
        )).addOnSuccessListener {
            // Log form completion
            logCompletedForm(form.title ?: "Unknown Form", completedFormRef)

        }.addOnFailureListener {
            hideLoading()
            DialogHelper.showError(context, "Failed to upload answers, please check your Internet connection and try again.")
        }
    }

    private fun logCompletedForm(formTitle: String, completedFormRef: DocumentReference) {
        // Add log
        AppManager.getCurrentUser { user ->
            val log = FormLog(
                FormLog.Type.completed.toString(),
                "${user?.getFullName()} completed the $formTitle form.",
                completedFormRef
            )
            // Loading is hidden and the screen closed only once the log call completes.
            LogManager.log(log) {
                hideLoading()
                // A user who already left the screen has nothing to close.
                if (isAdded) findNavController().navigateUp()
            }
        }
    }





    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 3124 must match the request code used to launch SignatureActivity. Every other code is
        // treated as a camera or gallery photo result.
        if (requestCode == SignatureActivity.SIGNATURE_REQUEST_CODE) {
            val returnedSignaturePath: String?
            if (resultCode == Activity.RESULT_OK && data != null) {
                // A cancelled result, missing data or missing SIGNATURE_PATH is ignored without
                // any message.
                returnedSignaturePath = data.extras?.getString("SIGNATURE_PATH")
                returnedSignaturePath?.let {  path ->
                    val questionIndex = data.extras?.getInt("QUESTION_INDEX")

                    // The path is stored under the question index as a string, the same key
                    // generateAnswersArray looks up for a signature question.
                    questionIndex?.let {  index ->
                        // Add signature path to map
                        signaturePathsMap[index.toString()] = path

                        // Load signature image into Active Signature ImageView
                        val signatureBitmap = BitmapFactory.decodeFile(path)
                        // This targets the last tapped signature view, not the view tagged with
                        // the returned index.
                        activeSignatureImageView?.setImageBitmap(signatureBitmap)

                    } ?: DialogHelper.showError(requireContext(), "Failed to save signature, please try again.")
                }
            }
        } else { // Must be a photo returned from camera or gallery
            // The photo is stored under activeImageQuestionIndex, which must be set before the
            // picker is launched.
            PhotoPickerHelper.handleOnActivityResult(requireContext(), requestCode, resultCode, data) { newBitmap, _ ->
                if (newBitmap != null && activeImageView != null && activeImageQuestionIndex != null) {
                    try {
                        // Load image into ImageView
                        Glide.with(this)
                            .load(newBitmap)
                            .into(activeImageView!!)

                        // Save photo as file for upload
                        newBitmap.toFile(requireContext(), "photo-$activeImageQuestionIndex") { filePath ->
                            // Add taken photo path to map
                            imagePathsMap[activeImageQuestionIndex.toString()] = filePath.path
                        }

                    } catch (e: Exception) {
                        // Loading into view was not successful
                        Log.e(TAG, "Loading bitmap into active image view: Error - ${e.message}")
                    }
                }
            }
        }
    }








}
