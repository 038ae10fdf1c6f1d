/*
 * Lets the user edit their own profile: email, phone, emergency contact and photo, plus COVID
 * vaccine dose flags and dates when the company tracks vaccines. onCreateView fills the fields
 * from the user passed by navigation, wires the photo picker, a shared phone-formatting watcher
 * and the save button, and sets up the vaccine section inside an asynchronous callback.
 * saveProfileData validates the input and builds a map holding only changed contact fields, plus a
 * whole covid19 entry. It then either hands the map to the photo upload or updates the user
 * document directly. On success it logs each changed text field, clears cached user data,
 * broadcasts the update and navigates back once the dialog closes.
 */
package com.elronix.crisis.ui.contacts

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.telephony.PhoneNumberUtils
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.datetime.datePicker
import com.google.android.material.textfield.TextInputEditText
import com.hbb20.GThumb
import com.elronix.crisis.R
import com.elronix.crisis.extensions.isEmailValid
import com.elronix.crisis.extensions.isPhoneValid
import com.elronix.crisis.extensions.setImageViewWorkaround
import com.elronix.crisis.extensions.toSimpleDateString
import com.elronix.crisis.managers.AppManager
import com.elronix.crisis.managers.LogManager
import com.elronix.crisis.managers.UserManager
import com.elronix.crisis.models.User
import com.elronix.crisis.models.getCovidStatus
import com.elronix.crisis.models.fullName
import com.elronix.crisis.models.logging.UserLog
import com.elronix.crisis.receivers.CovidAlarmReceiver
import com.elronix.crisis.ui.BaseFragment
import com.elronix.crisis.utils.DialogHelper
import com.elronix.crisis.utils.PhotoPickerHelper

import java.util.Calendar
import java.util.Date
import java.util.HashMap

class EditProfileFragment : BaseFragment() {
    private val args: EditProfileFragmentArgs by navArgs()
    private val TAG = "EditProfile"

    private var originalPhoto: Bitmap? = null
    /**
     * Set only from a picked photo in onActivityResult; when non-null, saving goes through the
     * photo upload path instead of a plain document update.
     */
    private var newPhoto: Bitmap? = null

    /**
     * Never reassigned after onCreateView, so it keeps the pre-edit values that saveProfileData
     * compares against and logEditChanges reports as the old values.
     */
    lateinit var currentUser: User
    private lateinit var gThumb: GThumb
    private lateinit var editEmail: TextInputEditText
    private lateinit var editPhone: TextInputEditText
    private lateinit var editEmergencyName: TextInputEditText
    private lateinit var editEmergencyPhone: TextInputEditText

    // Vaccines
    lateinit var checkInitial: CheckBox
    lateinit var checkFollowup: CheckBox
    /**
     * Both start null and are filled from the stored status or from the pickers; they go into the
     * covid19 map whatever the checkboxes are set to.
     */
    internal var newInitialDate: Date? = null
    internal var newSecondaryDate: Date? = null
    /**
     * Assigned only inside the vaccine-tracking callback, before any click or checkbox listener
     * that reads them can fire.
     */
    lateinit var textInitialDate: TextView
    lateinit var textFollowupDate: TextView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val root = inflater.inflate(R.layout.fragment_edit_profile, container, false)
        this.currentUser = args.user

        val thumb = root.findViewById<GThumb>(R.id.profile_edit_avatar_gthumb)
        thumb.loadThumbForName(
                this.currentUser.profilePicture,
                this.currentUser.firstName,
                this.currentUser.lastName)

        // The picked image comes back through onActivityResult, not through this listener.
        thumb.setOnClickListener(View.OnClickListener {
            openImagePicker()
        })
        this.gThumb = thumb

        val name = root.findViewById<TextView>(R.id.profile_edit_text_name)
        name.text = currentUser.fullName

        val email = root.findViewById<TextInputEditText>(R.id.profile_edit_email)
        email.setText(currentUser.email)
        this.editEmail = email

        val phone = root.findViewById<TextInputEditText>(R.id.profile_edit_phone)
        phone.setText(currentUser.phoneNumber)
        this.editPhone = phone

        val ecName = root.findViewById<TextInputEditText>(R.id.profile_edit_emergency_name)
        ecName.setText(currentUser.emergencyName)
        this.editEmergencyName = ecName

        val ecPhone = root.findViewById<TextInputEditText>(R.id.profile_edit_emergency_phone)
        ecPhone.setText(currentUser.emergencyPhone)
        this.editEmergencyPhone = ecPhone
        // Watchers are attached after the stored values are set, so loading the profile does not
        // pass those values through the formatter.
        addPhoneNumberTextWatchers()

        val saveBtn = root.findViewById<Button>(R.id.profile_edit_btn_save)
        saveBtn.setOnClickListener(View.OnClickListener {
            saveProfileData()
        })

        val context = requireContext()
        // Everything in this block, including assigning checkInitial and checkFollowup, happens
        // only if the callback runs; otherwise those lateinit fields stay uninitialised and
        // saveProfileData skips the covid19 entry.
        AppManager.isCurrentCompanyTrackingVaccines(context) {
            val vaccineInitial = root.findViewById<TextView>(R.id.profile_edit_covid_initial_date_text)
            vaccineInitial.setOnClickListener {
                val context = vaccineInitial.context
                MaterialDialog(context).show {
                    // The picker opens on today's date; the chosen day becomes the new initial
                    // date.
                    datePicker(currentDate = Calendar.getInstance()) { dialog, date ->
                        newInitialDate = date.time
                        vaccineInitial.setText(date.time.toSimpleDateString())

                        // Suggest the follow-up dose 28 days after the initial one
                        date.add(Calendar.DAY_OF_YEAR, 28)
                        newSecondaryDate = date.time
                        // Picking an initial date always overwrites any follow-up date already
                        // chosen.
                        textFollowupDate.setText(date.time.toSimpleDateString())

                    }
                }
            }
            textInitialDate = vaccineInitial

            val vaccineFollowup = root.findViewById<TextView>(R.id.profile_edit_covid_followup_date_text)
            vaccineFollowup.setOnClickListener {
                val context = vaccineFollowup.context
                MaterialDialog(context).show {
                    // No currentDate is given here, unlike the initial picker.
                    datePicker { dialog, date ->
                        newSecondaryDate = date.time
                        vaccineFollowup.setText(date.time.toSimpleDateString())
                    }
                }
            }
            textFollowupDate = vaccineFollowup

            root.findViewById<LinearLayout>(R.id.profile_edit_layout_covid).visibility = View.VISIBLE

            // Get the current status
            currentUser.getCovidStatus {initial, initDate, secondary, secDate ->
                val initialCheckbox = root.findViewById<CheckBox>(R.id.profile_edit_covid_initial_checkbox)
                // Checked before the listener is attached, so loading a stored true state does not
                // open the date picker.
                initialCheckbox.setChecked(initial==true)

                // Applies the loaded state to the date rows once, without going through the
                // listener.
                refreshInitialCheckUI(initialCheckbox.isChecked, root)
                initialCheckbox.setOnCheckedChangeListener { _, isChecked ->
                    refreshInitialCheckUI(isChecked, root)
                    if (isChecked) {
                        // Checking the box opens the initial date picker right away; unchecking
                        // only hides the rows.
                        textInitialDate.performClick()
                    }
                }
                checkInitial = initialCheckbox
                if (initDate != null) {
                    textInitialDate.setText(initDate.toSimpleDateString())
                    newInitialDate = initDate
                }

                val followupCheckbox = root.findViewById<CheckBox>(R.id.profile_edit_covid_followup_checkbox)
                // The follow-up box does not change row visibility; that follows the initial box
                // only.
                followupCheckbox.isChecked = secondary==true
                followupCheckbox.setOnCheckedChangeListener { _, isChecked ->
                    if (isChecked) {
                        textFollowupDate.performClick()
                    }
                }
                checkFollowup = followupCheckbox
                if (secDate != null) {
                    textFollowupDate.setText(secDate.toSimpleDateString())
                    newSecondaryDate = secDate
                }
            }
        }

        return root
    }

    /**
     * Shows or hides the initial and follow-up date rows together; both depend only on the initial
     * checkbox.
     */
    fun refreshInitialCheckUI(isChecked: Boolean, root: View) {
        if (isChecked) {
            root.findViewById<LinearLayout>(R.id.profile_edit_layout_covid_initial).visibility = View.VISIBLE
            root.findViewById<LinearLayout>(R.id.profile_edit_layout_covid_followup).visibility = View.VISIBLE
        } else if (!isChecked) {
            root.findViewById<LinearLayout>(R.id.profile_edit_layout_covid_initial).visibility = View.GONE
            root.findViewById<LinearLayout>(R.id.profile_edit_layout_covid_followup).visibility = View.GONE
        }
    }

    ////////////////////////////////////// PHONE NUMBERS //////////////////////////////////////
    private val customPhoneWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {}
        // Runs for both phone fields, because one watcher instance is shared, so the target field
        // is chosen by the view that has focus. It reformats the whole text, writes it back and
        // moves the caret to the end.
        override fun afterTextChanged(editable: Editable?) {
            try {
                // setText would fire this watcher again and recurse, so both watchers are detached
                // around the rewrite and re-attached afterwards.
                removePhoneNumberTextWatchers()
                val phoneStr = editable.toString()
                val newStr = PhoneNumberUtils.formatNumber(phoneStr)

                // If focus is on neither phone field, or there is no activity, the text is left
                // unformatted.
                activity?.getCurrentFocus()?.let {
                    when (it) {
                        editPhone -> {
                            editPhone.setText(newStr)
                        }
                        editEmergencyPhone -> {
                            editEmergencyPhone.setText(newStr)
                        }
                        else -> Log.e(TAG, "customPhoneWatcher: Unknown View")
                    }
                }

                Log.e("TEST", "Phone = $newStr")
                addPhoneNumberTextWatchers()

                // SET THE CARET BY ACCESSING THE .length METHOD, WHICH IS NON-NULL
                activity?.getCurrentFocus()?.let {
                    when (it) {
                        editPhone -> {
                            editPhone.text?.apply {
                                editPhone.setSelection(this.length)
                            }
                        }
                        editEmergencyPhone -> {
                            editEmergencyPhone.text?.apply {
                                editEmergencyPhone.setSelection(this.length)
                            }
                        }
                        else -> Log.e(TAG, "customPhoneWatcher: Unknown View")

                    }
                }

            } catch (e: Exception) {
                // Any failure only logs; the field keeps what the user typed, and the watchers may
                // stay detached if the failure came before they were re-attached.
                Log.e(TAG, "CustomPhoneWatcher Exception:", e)
            }
        }
    }
    private fun removePhoneNumberTextWatchers() {
        editPhone.removeTextChangedListener(customPhoneWatcher)
        editEmergencyPhone.removeTextChangedListener(customPhoneWatcher)
    }
    private fun addPhoneNumberTextWatchers() {
        editPhone.addTextChangedListener(customPhoneWatcher)
        editEmergencyPhone.addTextChangedListener(customPhoneWatcher)
    }

    /**
     * Validation stops at the first bad field (email, then phone, then emergency phone), shows the
     * error on that field and saves nothing.
     */
    private fun saveProfileData() {
        val email = editEmail.text.toString()
        if (!email.isEmailValid()) {
            editEmail.error = "Invalid Email"
            return
        }

        val phone = editPhone.text.toString()
        if (!phone.isPhoneValid()) {
            editPhone.error = "Invalid Number"
            return
        }

        var ecName: String? = editEmergencyName.text.toString()
        var ecPhone: String? = editEmergencyPhone.text.toString()
        // The emergency phone is optional; it is only checked when it holds non-blank text.
        if (!ecPhone.isNullOrBlank()) {
            if (!ecPhone.isPhoneValid()) {
                editEmergencyPhone.error = "Invalid Number"
                return
            }
        }
        // Blank emergency fields become null, so an empty field matches a stored null and is not
        // sent; clearing a filled field sends null.
        if (ecName.isNullOrBlank()) ecName = null
        if (ecPhone.isNullOrBlank()) ecPhone = null

        // Create update map for Firebase
        val updateMap = HashMap<String, Any?>()

        // Only changed contact fields go into the map. The covid19 entry below is sent whole,
        // but only where the company tracks vaccines (the checkboxes are set up only there).
        if (currentUser.email != email) updateMap["email"] = email
        if (currentUser.phoneNumber != phone) updateMap["phoneNumber"] = phone
        if (currentUser.emergencyName != ecName) updateMap["emergencyName"] = ecName
        if (currentUser.emergencyPhone != ecPhone) updateMap["emergencyPhone"] = ecPhone

        // checkInitial and checkFollowup are set in the same callback, so checking one covers
        // both.
        if (::checkInitial.isInitialized) {
            val covidMap = HashMap<String, Any?>()
            covidMap["initial"] = checkInitial.isChecked
            covidMap["initialDate"] = newInitialDate
            covidMap["secondary"] = checkFollowup.isChecked
            covidMap["secondaryDate"] = newSecondaryDate
            updateMap["covid19"] = covidMap
        }

        if (this.newPhoto != null) {
            showLoading("Uploading Photo...")
            // The update map travels with the photo; what is written to the user document on this
            // path is decided by uploadPersonalProfilePicture.
            AppManager.uploadPersonalProfilePicture(this.newPhoto!!, updateMap) { url, errorMessage ->
                hideLoading()
                // Edit logs are written as soon as the callback returns, before url is checked.
                logEditChanges(updateMap)

                if (url != null) {
                    LogManager.log(
                            UserLog(
                                    UserLog.Type.edited.toString(),
                                    "${currentUser.fullName} changed their profile image",
                                    currentUser.reference!!
                            )
                    )
                    gThumb.loadThumbForName(
                            url,
                            currentUser.firstName,
                            currentUser.lastName
                    )

                    successfullySavedProfile()
                } else {
                    Toast.makeText(context, "Failed to upload photo.", Toast.LENGTH_LONG).show()
                }
            }
        } else {
            showLoading("Saving...")
            // Only the changed keys are sent; hideLoading in the complete listener runs on both
            // success and failure.
            currentUser.reference!!.update(updateMap.toMap()).addOnSuccessListener {
                logEditChanges(updateMap)
                successfullySavedProfile()
            }.addOnFailureListener {
                DialogHelper.showError(requireContext(), "Failed to update profile, please check your Internet connection and try again.")
            }.addOnCompleteListener {
                hideLoading()
            }
        }

    }

    /**
     * Only String values are logged, so a field cleared to null and the covid19 map never produce
     * an entry, and unknown keys leave log null.
     */
    private fun logEditChanges(changeMap: HashMap<String, Any?>) {
        for (key in changeMap.keys) {
            val keyData = changeMap[key] as? String
            if (keyData == null) continue
            var log: UserLog? = null
            when (key) {
                "email" -> {
                    log = UserLog(
                            UserLog.Type.edited.toString(),
                            "${currentUser.fullName} changed their email to $keyData",
                            currentUser.reference!!, keyData, currentUser.email)

                }
                "phoneNumber" -> {
                    log = UserLog(
                            UserLog.Type.edited.toString(),
                            "${currentUser.fullName} changed their phone number to $keyData",
                            currentUser.reference!!, keyData, currentUser.phoneNumber)

                }
                "emergencyName" -> {
                    log = UserLog(
                            UserLog.Type.edited.toString(),
                            "${currentUser.fullName} changed their emergency contact to $keyData",
                            currentUser.reference!!, keyData, currentUser.emergencyName)

                }
                "emergencyPhone" -> {
                    log = UserLog(
                            UserLog.Type.edited.toString(),
                            "${currentUser.fullName} changed their emergency contact's phone number to $keyData",
                            currentUser.reference!!, keyData, currentUser.emergencyPhone)
                }
            }

            log?.let { LogManager.log(it) }
        }
    }

    /**
     * Clears the cached user and broadcasts the change so other screens reload. It also rechecks
     * the COVID alarm against the saved data, then leaves this screen once the success dialog is
     * dismissed.
     */
    private fun successfullySavedProfile() {
        UserManager.removeCurrentUserDataFromCache()
        LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(Intent("CURRENT_USER_PROFILE_UPDATED"))
        CovidAlarmReceiver.checkIfCovidAlarmNeedsSetup(context)

        DialogHelper.showSimpleDialog(requireContext(), "Success", "Your profile has been updated.") {
            findNavController().navigateUp()
        }
    }

    private fun openImagePicker() {
        // The result comes back through onActivityResult with PhotoPickerHelper.REQUEST_CODE.
        PhotoPickerHelper.openPhotoAlbum(null, this, false)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Other request codes are passed to super only. A null photo leaves any earlier pick in
        // place. An exception while reading the result shows a toast and keeps the previous photo.
        if (requestCode == PhotoPickerHelper.REQUEST_CODE) {
            try {
                PhotoPickerHelper.handleOnActivityResult(requireContext(), requestCode, resultCode, data) { photo, filename ->
                    if (photo != null) {
                        this.newPhoto = photo
                        gThumb.setImageViewWorkaround(requireContext(), photo)
                    }
                }
            } catch (ex: Exception) {
                Toast.makeText(context, "Failed to load photo.", Toast.LENGTH_LONG).show()
            }
        }
    }

}
