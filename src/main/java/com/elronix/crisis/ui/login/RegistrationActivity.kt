/*
 * Collects a new user's profile fields and an optional avatar, validates them, creates a Firebase
 * Auth account, and writes a matching profile document to the Firestore "users" collection under
 * the new uid. Control starts in onCreate, which wires the views and asks UserManager for a
 * generated agoraID. The create button then runs checkValidation and createNewAccount, whose
 * nested success callbacks upload the picked photo if there is one and finally open MainActivity.
 * The photo field is filled by onActivityResult and read only after the Firestore write succeeds.
 */
package com.elronix.crisis.ui.login

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import com.bumptech.glide.Glide
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.ktx.auth
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.elronix.crisis.BaseActivity
import com.elronix.crisis.MainActivity
import com.elronix.crisis.R
import com.elronix.crisis.managers.AppManager
import com.elronix.crisis.managers.UserManager
import com.elronix.crisis.models.User
import com.elronix.crisis.utils.PhotoPickerHelper

class RegistrationActivity : BaseActivity() {

    /**
     * Holds the avatar bitmap from the picker. It stays null when nothing is picked, and then no
     * upload is made after registration.
     */
    var photo: Bitmap? = null

    private lateinit var imageAvatar: ImageView
    lateinit var editFirstName: EditText
    lateinit var editLastName: EditText
    lateinit var editPhone: EditText
    private lateinit var editEmail: EditText
    lateinit var editEmailConfirm: EditText
    lateinit var editPassword: EditText
    private lateinit var editPasswordConfirm: EditText
    lateinit var editCompanyId: EditText
    lateinit var editTitle: EditText
    private lateinit var btnCreate: Button
    /**
     * Filled asynchronously by UserManager.generateUniqueAgoraID in onCreate. createNewAccount
     * asserts it is non-null when building the User, which relies on the button staying disabled
     * until this field is set.
     */
    var agoraID: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_registration)

        imageAvatar = findViewById(R.id.reg_image_avatar)
        imageAvatar.setOnClickListener { openImagePicker() }
        // Shows the placeholder image until a photo is picked; onActivityResult then replaces it
        // with a circle-cropped bitmap.
        Glide.with(imageAvatar.context)
            .load(R.drawable.icon_no_profile)
            .into(imageAvatar)

        editFirstName = findViewById(R.id.reg_edit_first_name)
        editLastName = findViewById(R.id.reg_edit_last_name)
        editPhone = findViewById(R.id.reg_edit_phone)
        editTitle = findViewById(R.id.reg_edit_title)
        editEmail = findViewById(R.id.reg_edit_email)
        editEmailConfirm = findViewById(R.id.reg_edit_email_confirm)
        editPassword = findViewById(R.id.reg_edit_password)
        editPasswordConfirm = findViewById(R.id.reg_edit_password_confirm)
        editCompanyId = findViewById(R.id.reg_edit_company_id)
        btnCreate = findViewById(R.id.reg_btn_create)
        // Enabled once the Agora ID is generated, so no account is made without one.
        btnCreate.isEnabled = false

        btnCreate.setOnClickListener {
            if (checkValidation()) {
                // The confirm fields are passed instead of the originals. checkValidation has just
                // required each pair to match, so the values are identical.
                createNewAccount(editEmailConfirm.text.toString(), editPasswordConfirm.text.toString())
            }
        }

        // The callback is the only place the button is enabled, so taps before the ID arrives do
        // nothing.
        UserManager.generateUniqueAgoraID { id ->
            Log.e(localClassName, "Generated new Agora ID: $id")
            agoraID = id
            btnCreate.isEnabled = true
        }
    }

    private fun openImagePicker() {
        PhotoPickerHelper.openPhotoAlbum(this, null, false)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Result of the photo album picker
        if (requestCode == PhotoPickerHelper.REQUEST_CODE) {
            // Any exception thrown while handling the picker result is swallowed. A failed pick
            // therefore leaves the earlier photo and avatar in place.
            try {
                PhotoPickerHelper.handleOnActivityResult(this, requestCode, resultCode, data) { bitmap, fileName ->
                    if (bitmap != null) {
                        photo = bitmap
                        Glide.with(this)
                            .load(bitmap)
                            .circleCrop()
                            .into(imageAvatar)
                        // Clears any tint on the view so the photo is drawn in its own colours.
                        imageAvatar.imageTintList = null
                    }
                }
            } catch (_: Exception) {}
        }
    }

    /**
     * Checks every rule and marks each failing field instead of stopping at the first failure, so
     * the user sees all problems at once. It returns true only if nothing failed. For example, a
     * blank last name plus mismatched passwords marks both fields and returns false. Title and
     * company ID are never checked and may be empty.
     */
    private fun checkValidation(): Boolean {
        var isValid = true

        if (editFirstName.text.isNullOrBlank()) {
            editFirstName.error = "Required"
            isValid = false
        }

        if (editLastName.text.isNullOrBlank()) {
            editLastName.error = "Required"
            isValid = false
        }

        // The phone only has to be non-empty. Because isNullOrEmpty is used rather than
        // isNullOrBlank, a value of "   " passes here, whereas the name fields would reject it.
        if (editPhone.text == null || editPhone.text.isNullOrEmpty()) {
            editPhone.error = "Required"
            isValid = false
        } else if (editPhone.text == null) {
            editPhone.error = "Not a valid phone number."
            isValid = false
        }

        // A blank email marks the confirm field as well, so both show "Required".
        if (editEmail.text.isNullOrBlank()) {
            editEmail.error = "Required"
            editEmailConfirm.error = "Required"
            isValid = false
        } else if (editEmail.text == null) {
            editEmail.error = "Invalid Email"
            editEmailConfirm.error = "Emails do not match."
            isValid = false
        } else if (editEmailConfirm.text.toString() != editEmail.text.toString()) {
            editEmailConfirm.error = "Emails do not match."
            isValid = false
        }

        if (editPassword.text.isNullOrBlank()) {
            editPassword.error = "Required"
            editPasswordConfirm.error = "Required"
            isValid = false
        } else if (editPassword.text == null) {
            editPassword.error = "Invalid Password"
            editPasswordConfirm.error = "Passwords do not match."
            isValid = false
        } else if (editPasswordConfirm.text.toString() != editPassword.text.toString()) {
            editPasswordConfirm.error = "Passwords do not match."
            isValid = false
        }

        return isValid
    }

    /**
     * Runs three asynchronous steps in order: create the Auth account, write the Firestore
     * profile, then upload the photo if there is one. Each failure hides the loading indicator and
     * shows a message. The app opens only after the last step succeeds.
     */
    private fun createNewAccount(email: String, pass: String) {
        Log.e(localClassName, "createNewAccount()")
        showLoading("Creating new account...")
        Firebase.auth.createUserWithEmailAndPassword(email, pass)
            .addOnSuccessListener(object : OnSuccessListener<AuthResult> {
                override fun onSuccess(result: AuthResult) {
                    // The uid is read from currentUser, which a successful sign-up sets. If it is
                    // null, no further step runs.
                    val uid = Firebase.auth.currentUser?.uid
                    if (uid != null) {
                        // Values are read from the views when Auth replies, not when the button
                        // was tapped.
                        val firstName = editFirstName.text.toString()
                        val lastName = editLastName.text.toString()
                        val phone = editPhone.text.toString()
                        val authEmail = editEmailConfirm.text.toString()
                        val title = editTitle.text.toString()
                        val companyId = editCompanyId.text.toString()
                        // The password stays with Auth; the shared users document gets none.
                        val userModel = User(firstName, lastName, phone, authEmail, "", title, companyId, agoraID!!)
                        // The document ID is the Auth uid, which links the profile to the account.
                        // set replaces any document already at that path.
                        Firebase.firestore
                            .collection("users").document(uid)
                            .set(userModel)
                            .addOnSuccessListener(object : OnSuccessListener<Void?> {
                                override fun onSuccess(result: Void?) {
                                    Log.e(localClassName, "Added Firebase Auth user data to Users table.")
                                    // This is set once the profile document exists and before any
                                    // photo upload starts.
                                    AppManager.setLoggingIn(true)

                                    if (photo != null) {
                                        AppManager.uploadPersonalProfilePicture(photo!!) { url, errorMessage ->
                                            hideLoading()
                                            // On an upload error the account and profile already
                                            // exist. The user stays on this screen, and only the
                                            // toast reports the failure.
                                            if (errorMessage != null) {
                                                Toast.makeText(this@RegistrationActivity, errorMessage, Toast.LENGTH_LONG).show()
                                            } else {
                                                checkUserLoggedInAndStartApp()
                                            }
                                        }
                                    } else {
                                        hideLoading()
                                        checkUserLoggedInAndStartApp()
                                    }
                                }
                            })
                            .addOnFailureListener(object : OnFailureListener {
                                override fun onFailure(e: Exception) {
                                    hideLoading()
                                    Log.e(localClassName, "Create User DB entry:failure", e)
                                    Toast.makeText(baseContext, "Registration failed.", Toast.LENGTH_SHORT).show()
                                }
                            })
                    }
                }
            })
            .addOnFailureListener(object : OnFailureListener {
                override fun onFailure(e: Exception) {
                    hideLoading()
                    Log.e(localClassName, "createNewAccount:failure", e)
                    Toast.makeText(baseContext, "Registration failed.", Toast.LENGTH_SHORT).show()
                }
            })
    }

    /**
     * Opens MainActivity only when Auth reports a signed-in user. This activity is not finished,
     * so it stays on the back stack.
     */
    fun checkUserLoggedInAndStartApp() {
        val currentUser = Firebase.auth.currentUser
        if (currentUser != null) {
            val intent = Intent(this, MainActivity::class.java)
            startActivity(intent)
        }
    }

}
