/*
 * Drives the login, password-reset and registration screens under Robolectric against TestBackend,
 * which setUp resets before every test and each test then seeds with a company and users. Each
 * test types into the real views, taps buttons, and then runs TestBackend.idle so backend work
 * finishes. On login it also advances the main looper so the success splash completes before the
 * started activity is read. Results are checked in the views and dialogs left on screen, in the
 * users and userLog documents, and in FirebaseAuth's current user. The private helpers at the end
 * hold the shared type, tap and idle sequences.
 */
package com.elronix.crisis.ui.login

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.navigation.findNavController
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.input.getInputField
import com.elronix.crisis.MainActivity
import com.elronix.crisis.R
import com.elronix.crisis.TestBackend
import com.elronix.crisis.texts
import com.elronix.crisis.utils.PreferencesHelper
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.iid.FirebaseInstanceId
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Tests never share state: users, log entries and the signed-in account are rebuilt per test, so
 * counts such as a single userLog entry are exact.
 */
@RunWith(RobolectricTestRunner::class)
class LoginJobsTest {

    /**
     * The reset must run before each test because later assertions count whole collections, for
     * example expecting userLog to be empty or to hold exactly one entry.
     */
    @Before
    fun setUp() = TestBackend.reset()

    @Test
    fun logIn() {
        // The user starts with isOffline true so the test can show that a successful login sets it
        // to false.
        TestBackend.addCompany()
        val uid = TestBackend.addUser("Ada", "Lovelace", extra = mapOf("isOffline" to true))
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

        // By the time submitLogin returns, the splash has reached 100 percent and the next
        // activity has been started; its intent is null only if the screen stayed on login.
        val next = submitLogin(login, "ada@example.com", "secret1")
        assertEquals("Success!", login.findViewById<TextView>(R.id.login_encryption_splash_text_description).text.toString())
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.login_layout_encryption_splash).visibility)
        assertEquals(100, login.findViewById<ProgressBar>(R.id.login_encryption_progress).progress)
        assertEquals(MainActivity::class.java.name, next!!.component!!.className)

        // A successful login rewrites the user document: isOffline becomes false and
        // dateLastLogged holds a Timestamp.
        val user = TestBackend.doc("users/$uid")!!
        assertEquals(false, user["isOffline"])
        assertTrue(user["dateLastLogged"] is Timestamp)
        // single() also asserts that exactly one sign-in entry was written; its message is built
        // from the first and last name.
        val log = TestBackend.collection("userLog").single()
        assertEquals("signin", log["logType"])
        assertEquals("Ada Lovelace has signed in.", log["message"])

        // The intent the login started is reused to launch MainActivity, which must open on the
        // dashboard and show the signed-in user's full name.
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        TestBackend.idle()
        assertEquals(R.id.navigation_dashboard, main.findNavController(R.id.nav_host_fragment).currentDestination!!.id)
        assertEquals("Ada Lovelace", main.findViewById<TextView>(R.id.dash_text_name).text.toString())
    }

    @Test
    fun firstDashboardAfterLoginStoresDeviceToken() {
        TestBackend.addCompany()
        // The user already has one Android token from another device, so the test can tell
        // appending apart from replacing.
        val uid = TestBackend.addUser("Ada", "Lovelace", extra = mapOf("fcmToken" to mapOf("android" to listOf("other-device"))))
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val next = submitLogin(login, "ada@example.com", "secret1")!!
        var token = ""
        // The expected token is read from FirebaseInstanceId rather than hardcoded, so the
        // assertion matches whatever value the backend hands out.
        FirebaseInstanceId.getInstance().instanceId.addOnSuccessListener { token = it.token }

        // The first dashboard after login appends this device's token after the existing one and
        // saves it in PreferencesHelper as the original token.
        Robolectric.buildActivity(MainActivity::class.java, next).setup()
        TestBackend.idle()
        assertEquals(mapOf("android" to listOf("other-device", token)), TestBackend.doc("users/$uid")!!["fcmToken"])
        assertEquals(token, PreferencesHelper(login).originalFirebaseToken)

        // After fcmToken is cleared, a second MainActivity start with the same intent leaves it
        // null, so the token is written only by the first dashboard after login.
        TestBackend.db.document("users/$uid").update("fcmToken", null)
        Robolectric.buildActivity(MainActivity::class.java, next).setup()
        TestBackend.idle()
        assertNull(TestBackend.doc("users/$uid")!!["fcmToken"])
    }

    @Test
    fun logInRefusals() {
        // The seeds are a normal user, a deleted one, a deactivated one, and an auth account with
        // no users document. Signing out afterwards makes LoginActivity show its form.
        TestBackend.addUser("Ada", "Lovelace")
        TestBackend.addUser("Dee", "Leted", extra = mapOf("deleted" to true))
        TestBackend.addUser("Dea", "Ctivated", extra = mapOf("deactivated" to true))
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ghost@example.com", "secret1")
        TestBackend.idle()
        FirebaseAuth.getInstance().signOut()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

        // An email of a single space counts as empty. Neither field reaches FirebaseAuth, both
        // fields show the required error, and no one is signed in.
        assertNull(submitLogin(login, " ", ""))
        assertEquals("This field is required", login.findViewById<EditText>(R.id.login_edit_email).error?.toString())
        assertEquals("This field is required", login.findViewById<EditText>(R.id.login_edit_password).error?.toString())
        assertNull(FirebaseAuth.getInstance().currentUser)

        // A wrong password shows a toast, and the form stays visible instead of the splash.
        assertNull(submitLogin(login, "ada@example.com", "wrong-password"))
        assertEquals("Authentication failed.", ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.login_layout_content).visibility)

        // Each of these accounts passes authentication but is then refused. The dialog text is
        // matched by prefix only. Tapping the positive button must leave the form visible with no
        // signed-in user.
        for ((email, message) in listOf(
            "dee@example.com" to "This account has been deleted.",
            "dea@example.com" to "This account has been deactivated.",
            "ghost@example.com" to "Failed to login, please check your Internet connection")) {
            assertNull(submitLogin(login, email, "secret1"))
            val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
            assertTrue(texts(dialog).any { it.startsWith(message) })
            dialog.getActionButton(WhichButton.POSITIVE).performClick()
            TestBackend.idle()
            assertEquals(View.VISIBLE, login.findViewById<View>(R.id.login_layout_content).visibility)
            assertNull(FirebaseAuth.getInstance().currentUser)   // the next start stays on login
        }
        // No refused attempt writes a sign-in log entry.
        assertTrue(TestBackend.collection("userLog").isEmpty())
    }

    @Test
    fun signedInUserGoesStraightToMain() {
        // Because a FirebaseAuth user already exists when LoginActivity is set up, it starts
        // MainActivity without any tap.
        TestBackend.addUser("Ada", "Lovelace", signedIn = true)
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
    }

    @Test
    fun resetPassword() {
        TestBackend.addUser("Ada", "Lovelace")
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

        assertTrue(sendReset(login, "ada@example.com").contains("Success"))
    }

    @Test
    fun resetPasswordRefusals() {
        TestBackend.addUser("Ada", "Lovelace")
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

        // An all-space string and a string without an address shape are both refused before any
        // backend call, with the same message. closeLatestDialog dismisses that message so the
        // next sendReset finds its own dialog.
        for (address in listOf("   ", "not-an-address")) {
            assertTrue(sendReset(login, address).contains("You must enter a valid email address."))
            closeLatestDialog()
        }
        // An address with no account gets as far as the backend and fails; only the start of the
        // message is fixed.
        assertTrue(sendReset(login, "nobody@example.com").any { it.startsWith("Failed to send password reset email.") })
    }

    @Test
    fun register() {
        TestBackend.addUser("Ada", "Lovelace")
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // Sign up only starts RegistrationActivity. The test then builds that activity from the
        // same intent.
        login.findViewById<Button>(R.id.login_btn_sign_up).performClick()
        val opened = shadowOf(login).nextStartedActivity
        assertEquals(RegistrationActivity::class.java.name, opened.component!!.className)
        val reg = Robolectric.buildActivity(RegistrationActivity::class.java, opened).setup().get()
        TestBackend.idle()

        // Every field is filled, including a company ID equal to the seeded company.
        fill(reg, R.id.reg_edit_first_name to "Grace", R.id.reg_edit_last_name to "Hopper", R.id.reg_edit_phone to "(555) 010-2000",
            R.id.reg_edit_title to "Engineer", R.id.reg_edit_email to "grace@example.com", R.id.reg_edit_email_confirm to "grace@example.com",
            R.id.reg_edit_password to "secret2", R.id.reg_edit_password_confirm to "secret2", R.id.reg_edit_company_id to TestBackend.COMPANY)
        reg.findViewById<Button>(R.id.reg_btn_create).performClick()
        TestBackend.idle()

        // The new users document is keyed by the FirebaseAuth uid of the account just created.
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        val user = TestBackend.doc("users/$uid")!!
        assertEquals("Grace", user["firstName"])
        assertEquals("Hopper", user["lastName"])
        assertEquals("grace@example.com", user["email"])
        assertEquals("Engineer", user["title"])
        assertEquals(TestBackend.COMPANY, user["companyID"])
        // The password must not be kept in the users document; null and empty both pass.
        assertTrue((user["password"] as String?).isNullOrEmpty())
        // The agoraID values across all users must be distinct. With the seeded user present, this
        // checks that the new ID differs from hers.
        val agoraIds = TestBackend.collection("users").map { it["agoraID"] }
        assertNotNull(user["agoraID"])
        assertEquals(agoraIds.size, agoraIds.toSet().size)
        assertEquals(MainActivity::class.java.name, shadowOf(reg).nextStartedActivity.component!!.className)
        // Signing out and back in with the registered credentials shows the auth account was
        // created with that password and maps to the same uid.
        FirebaseAuth.getInstance().signOut()
        TestBackend.signIn("grace@example.com", "secret2")
        assertEquals(uid, FirebaseAuth.getInstance().currentUser!!.uid)
    }

    @Test
    fun registerRefusals() {
        val reg = Robolectric.buildActivity(RegistrationActivity::class.java).setup().get()
        TestBackend.idle()
        // Create is tapped with nothing filled. These five fields must then show Required; the
        // other fields are not checked here.
        reg.findViewById<Button>(R.id.reg_btn_create).performClick()
        for (id in listOf(R.id.reg_edit_first_name, R.id.reg_edit_last_name, R.id.reg_edit_phone, R.id.reg_edit_email, R.id.reg_edit_password)) {
            assertEquals("Required", reg.findViewById<EditText>(id).error?.toString())
        }

        // Both confirm fields differ from their originals. The mismatch errors appear on the
        // confirm fields, and no account, users document or next activity is created.
        fill(reg, R.id.reg_edit_first_name to "Grace", R.id.reg_edit_last_name to "Hopper", R.id.reg_edit_phone to "(555) 010-2000",
            R.id.reg_edit_email to "grace@example.com", R.id.reg_edit_email_confirm to "grace@example.org",
            R.id.reg_edit_password to "secret2", R.id.reg_edit_password_confirm to "secret3")
        reg.findViewById<Button>(R.id.reg_btn_create).performClick()
        TestBackend.idle()
        assertEquals("Emails do not match.", reg.findViewById<EditText>(R.id.reg_edit_email_confirm).error?.toString())
        assertEquals("Passwords do not match.", reg.findViewById<EditText>(R.id.reg_edit_password_confirm).error?.toString())
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertTrue(TestBackend.collection("users").isEmpty())
        assertNull(shadowOf(reg).nextStartedActivity)
    }

    /** Types the address and password, taps Sign in, lets the splash run; returns the activity started, if any. */
    private fun submitLogin(login: Activity, email: String, password: String): Intent? {
        login.findViewById<EditText>(R.id.login_edit_email).setText(email)
        login.findViewById<EditText>(R.id.login_edit_password).setText(password)
        login.findViewById<Button>(R.id.login_btn_sign_in).performClick()
        // The backend is idled first so sign-in and document writes finish. Then 1500 ms of
        // main-looper time lets the splash's delayed steps run before the started activity is
        // read.
        TestBackend.idle()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        return shadowOf(login).nextStartedActivity
    }

    /** Opens the forgot-password dialog, types [address], taps Send; returns the texts of the dialog then shown. */
    private fun sendReset(login: Activity, address: String): List<String> {
        login.findViewById<Button>(R.id.login_btn_forgot_password).performClick()
        // The newest dialog is the forgot-password input dialog opened by the tap above.
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        dialog.getInputField().setText(address)
        dialog.getActionButton(WhichButton.POSITIVE).performClick()
        TestBackend.idle()
        // The result arrives as a new dialog. The assert makes sure the caller reads that dialog
        // and not the input dialog that was tapped.
        val shown = ShadowDialog.getLatestDialog()
        assertTrue(shown !== dialog && shown.isShowing)
        return texts(shown)
    }

    private fun closeLatestDialog() {
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
        TestBackend.idle()
    }

    private fun fill(activity: Activity, vararg fields: Pair<Int, String>) {
        // Each pair is a view id and its text. An id not in the activity's layout gives a null
        // view and fails the test at setText.
        for ((id, text) in fields) activity.findViewById<EditText>(id).setText(text)
    }
}
