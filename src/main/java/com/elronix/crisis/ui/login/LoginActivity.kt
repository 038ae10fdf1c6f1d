/*
 * Signs a user in with Firebase email and password auth, then writes an online flag and a server
 * login time to the user's record, loads the profile through AppManager and, only for an enabled
 * account, logs the sign-in, caches profile details in PreferencesHelper and fetches the company.
 * The company logo load starts a timed progress splash. When the splash ends it calls
 * checkUserLoggedInAndStartApp, the same routine onStart runs, and that opens MainActivity because
 * a Firebase user now exists. Refused accounts are signed out so that check can't let them in.
 * Password reset runs separately through an email input dialog.
 */
package com.elronix.crisis.ui.login

import android.animation.ObjectAnimator
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.text.InputType
import android.text.TextUtils
import android.util.Log
import android.util.Patterns
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import android.widget.Toast
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.input.input
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.ktx.auth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.ktx.Firebase
import com.elronix.crisis.BaseActivity
import com.elronix.crisis.MainActivity
import com.elronix.crisis.R
import com.elronix.crisis.extensions.hideKeyboard
import com.elronix.crisis.managers.AppManager
import com.elronix.crisis.managers.LogManager
import com.elronix.crisis.managers.UpdateManager
import com.elronix.crisis.models.User
import com.elronix.crisis.models.fullName
import com.elronix.crisis.models.isAccountEnabled
import com.elronix.crisis.models.isAdmin
import com.elronix.crisis.models.logging.UserLog
import com.elronix.crisis.utils.DialogHelper
import com.elronix.crisis.utils.PreferencesHelper
import kotlinx.android.synthetic.main.activity_login.*

class LoginActivity : BaseActivity() {
    // Assigned in onCreate and first read in onStart, which the Android lifecycle always calls
    // after onCreate.
    private lateinit var mAuth : FirebaseAuth

    override fun onStart() {
        super.onStart()
        // Runs on every start, so a user who is still signed in skips the form and goes straight
        // to MainActivity.
        checkUserLoggedInAndStartApp()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        mAuth = Firebase.auth

        login_btn_sign_in.setOnClickListener { attemptLogin() }
        login_btn_forgot_password.setOnClickListener {
            resetPassword()
        }
        login_btn_sign_up.setOnClickListener { startActivity(Intent(this, RegistrationActivity::class.java)) }

        // Submits on either the Done editor action or a hardware Enter key. Returning true
        // consumes the event so the keyboard does not handle it again.
        login_edit_password.setOnEditorActionListener(TextView.OnEditorActionListener { _, id, event ->
            if (id == EditorInfo.IME_ACTION_DONE || event != null && event.keyCode == KeyEvent.KEYCODE_ENTER) {
                attemptLogin()
                return@OnEditorActionListener true
            }
            return@OnEditorActionListener false
        })
    }

    override fun onResume() {
        super.onResume()
        // Clears the stored last-closed time each time this screen comes to the front.
        PreferencesHelper(this).setAppLastClosedTime(null)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Passes every result to UpdateManager, whose update flow is started from
        // checkUserLoggedInAndStartApp.
        UpdateManager.handleOnActivityResult(requestCode, resultCode, data)
    }

    // Has three outcomes. A signed-in user opens MainActivity. Otherwise, if the skip flag is set,
    // the flag is consumed and no update check runs. In every other case
    // UpdateManager.checkForNewUpdate runs.
    private fun checkUserLoggedInAndStartApp() {
        if (mAuth.currentUser != null) {
            startActivity(Intent(this, MainActivity::class.java))
        }else if (AppManager.isSkipInAppUpdateCheck()) {
            // Resetting the flag makes the skip last for one check only.
            AppManager.setSkipInAppUpdateCheck(false)
        }else{
            UpdateManager.checkForNewUpdate(this)
        }
    }

    // The password is checked before the email, and the email branch overwrites focusView, so the
    // email field wins focus when both fail. For example, with both fields empty, both errors show
    // and focus lands on the email field.
    private fun attemptLogin() {
        login_edit_email.error = null
        login_edit_password.error = null
        val email = login_edit_email.text.toString().trim()
        val password = login_edit_password.text.toString().trim()

        var cancel = false
        var focusView: View? = null

        // Check for a valid password, if the user entered one.
        if (password.isEmpty()) {
            login_edit_password.error = getString(R.string.error_field_required)
            focusView = login_edit_password
            cancel = true
        } else if (!isPasswordValid(password)) {
            login_edit_password.error = getString(R.string.error_invalid_password)
            focusView = login_edit_password
            cancel = true
        }

        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
            login_edit_email.error = getString(R.string.error_field_required)
            focusView = login_edit_email
            cancel = true
        } else if (!isEmailValid(email)) {
            login_edit_email.error = getString(R.string.error_invalid_email)
            focusView = login_edit_email
            cancel = true
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView?.requestFocus()
        } else {
            // Show a progress spinner and start the login attempt.
            showProgress(true)

            // Reads and trims the fields again, giving the same values as email and password
            // above. startLogin repeats the showProgress(true) call.
            startLogin(login_edit_email.text.toString().trim(), login_edit_password.text.toString().trim())
        }
    }

    // INVISIBLE keeps the form's layout space, so the loading overlay from showLoading sits over
    // an unchanged layout.
    internal fun showProgress(show: Boolean) {
        if (show) {
            login_layout_content.visibility = View.INVISIBLE
            showLoading()
        }else{
            login_layout_content.visibility = View.VISIBLE
            hideLoading()
        }
    }

    // Both callbacks run handleEncryptionUI, so the splash appears whether or not the logo loads.
    // Returning false lets Glide still set the image or the error state itself. A null URL makes
    // Glide report a failed load, so the splash still runs.
    internal fun startEncryptionLoading(companyLogoUrl: String?) {
        val reqListener = object : RequestListener<Drawable> {
            override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                handleEncryptionUI()
                return false
            }

            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                handleEncryptionUI()
                return false
            }
        }
        Glide.with(this).load(companyLogoUrl).listener(reqListener).into(login_company_logo)
    }

    // Timeline: from 0 to 800 ms the bar goes from 0 to 34. At 1000 ms the text becomes "Success!"
    // and the bar runs from 34 to 100, finishing at 1350 ms. At 1400 ms the login check runs and
    // opens MainActivity. Handler() binds to the main thread's looper here, so the delayed blocks
    // can touch views.
    private fun handleEncryptionUI() {
        login_layout_encryption_splash.visibility = View.VISIBLE
        ObjectAnimator.ofInt(login_encryption_progress, "progress", 0, 34).apply {
            this.duration = 800
            this.start()
        }
        ObjectAnimator.ofInt(login_encryption_progress, "progress", 34, 100).apply {
            this.duration = 350
            this.startDelay = 1000
            this.start()
        }

        Handler().postDelayed({
            login_encryption_splash_text_description.text = "Success!"
        }, 1000)

        Handler().postDelayed({
            checkUserLoggedInAndStartApp()
        }, 1400)
    }

    private fun startLogin(email : String, password : String) {
        showProgress(true)
        // Moving focus to the root layout takes it off the edit fields before the keyboard is
        // hidden.
        login_layout_root.requestFocus()
        hideKeyboard()
        mAuth.signInWithEmailAndPassword(email, password)
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    Log.d(localClassName, "signInWithEmail:success")

                    // Clears the last-closed time again after a successful sign-in.
                    PreferencesHelper(this).setAppLastClosedTime(null)

                    //Mark the user as online and record the login time
                    val userLoginData = mapOf<String, Any?>(
                        "isOffline" to false,
                        "dateLastLogged" to FieldValue.serverTimestamp()
                    )

                    // The profile is fetched only after the online flag and login time are
                    // written. If that write fails, sign-in stops with a connection error and the
                    // account is signed out.
                    AppManager.currentUserRef!!.update(userLoginData).addOnSuccessListener {
                        //Get User information
                        AppManager.getCurrentUser(false) { user ->
                            if(user != null && user.isAccountEnabled()) {
                                //Create Signin Log
                                val log = UserLog(UserLog.Type.signin.toString(), "${user.fullName} has signed in.", user.reference!!)
                                LogManager.log(log)
                                // Profile details are cached before the company lookup, so they
                                // are stored even if the company can't be found.
                                saveLoginDataToPrefs(user)
                                AppManager.getCompany(user.companyID) { company, errorMessage ->
                                    hideLoading()
                                    // Stores a null logo when no company is found, which replaces
                                    // any logo saved by an earlier sign-in.
                                    PreferencesHelper(applicationContext).companyPhotoUrl = company?.logo
                                    if (company != null) {
                                        startEncryptionLoading(company.logo)
                                    }else{
                                        // A null URL still leads through onLoadFailed to the same
                                        // splash, so sign-in goes on without a logo.
                                        startEncryptionLoading(null)
                                    }
                                }
                            }else if (user != null && user.deleted) {
                                // A refused account is signed out, so the next onStart does not
                                // send it into the app.
                                mAuth.signOut()
                                // showProgress(false) runs only when the dialog's callback fires,
                                // so the form stays hidden while the message is on screen.
                                DialogHelper.showError(this, "This account has been deleted.\nPlease contact your manager to use this app.") {
                                    showProgress(false)
                                }
                            }else if (user != null && user.deactivated) {
                                mAuth.signOut()
                                DialogHelper.showError(this, "This account has been deactivated.\nPlease contact your manager to use this app.") {
                                    showProgress(false)
                                }
                            }else{
                                mAuth.signOut()
                                DialogHelper.showError(this, "Failed to determine this account's status, account may not be activated.\n\nPlease contact the developers to report this problem.") {
                                    showProgress(false)
                                }
                            }
                        }
                    }.addOnFailureListener {
                        // Signing out first means the next onStart check will not send this
                        // half-finished login into the app.
                        mAuth.signOut()
                        showProgress(false)
                        Log.e(localClassName, "Failed to update User login data...", it)
                        DialogHelper.showError(this, "Failed to login, please check your Internet connection and try again.")
                    }
                } else {
                    // If sign in fails, display a message to the user.
                    showProgress(false)
                    Log.e(localClassName, "signInWithEmail:failure", task.exception)
                    // A failed sign-in brings the form back and shows only a short toast. The
                    // exception detail goes to the log.
                    Toast.makeText(baseContext, "Authentication failed.", Toast.LENGTH_SHORT).show()
                }
            }
    }

    // The logging-in flag is set even when user is null. The preference fields are written only
    // for a non-null user.
    internal fun saveLoginDataToPrefs(user: User?) {
        AppManager.setLoggingIn(true)

        if (user != null) {
            PreferencesHelper(this).apply {
                companyId = user.companyID
                userFullName = user.fullName
                userPhotoUrl = user.profilePicture
                isUserAdmin = user.isAdmin
            }
        }
    }

    // cancelable(false) means only Cancel or Send closes the dialog. The entered address is
    // checked and used in the input callback, which MaterialDialog runs when Send is pressed, so
    // the Send handler itself needs no code.
    private fun resetPassword() {
        MaterialDialog(this).show {
            cancelable(false)
            title(text = "Forgot Password?")
            message(text = "Please enter your email for us to send a temporary link to reset your password.")
            input(hint = "Email Address", inputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS) { _, email ->
                if (email.isNotBlank() && Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    showLoading("Sending email...")
                    Firebase.auth.sendPasswordResetEmail(email.toString()).addOnSuccessListener {
                        hideLoading()
                        DialogHelper.showSimpleDialog(this@LoginActivity, "Success", "Password reset email has been sent to your email address.")
                    }.addOnFailureListener {
                        hideLoading()
                        // Adds Firebase's own failure message after the generic text so the cause
                        // is visible to the user.
                        DialogHelper.showError(this@LoginActivity, "Failed to send password reset email.\n\n${it.message}")
                    }
                }else{
                    DialogHelper.showError(this@LoginActivity, "You must enter a valid email address.")
                }
            }
            negativeButton(text = "Cancel") {
                it.dismiss()
            }
            positiveButton(text = "Send") {

            }
        }
    }

    private fun isEmailValid(email: String): Boolean {
        return true
    }

    private fun isPasswordValid(password: String): Boolean {
        return true
    }

}
