/*
 * Checks the settings screen and the update check under Robolectric. setUp seeds a company and
 * signed-in Ann, starts MainActivity and opens settings through the drawer, so every
 * SettingsJobsTest starts on SettingsFragment and reaches other screens by clicking preferences.
 * Results are read from AppManager's push setting, the nav controller's destination, started
 * intents, the latest dialog's title and the calls FirebaseFunctions records. UpdateCheckTest
 * instead starts LoginActivity and watches the skip flag AppManager holds between checks.
 */
package com.elronix.crisis.ui.settings

import android.app.NotificationManager
import android.content.Context
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.navigation.findNavController
import androidx.preference.Preference
import androidx.preference.SwitchPreferenceCompat
import com.elronix.crisis.MainActivity
import com.elronix.crisis.R
import com.elronix.crisis.TestBackend
import com.elronix.crisis.TestBackend.idle
import com.elronix.crisis.managers.AppManager
import com.elronix.crisis.ui.login.LoginActivity
import com.google.android.material.navigation.NavigationView
import com.google.firebase.functions.FirebaseFunctions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest {
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        TestBackend.reset()
        TestBackend.addCompany()
        TestBackend.addUser("Ann", "Lee", signedIn = true)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        // Settings is opened through the drawer item, as a user would, so each test starts on
        // SettingsFragment.
        activity.findViewById<NavigationView>(R.id.nav_drawer_view).menu.performIdentifierAction(R.id.nav_drawer_settings, 0)
        idle()
    }

    /**
     * Takes the nav host's first child fragment; the cast fails unless settings is shown, so tests
     * pop back before using pref again.
     */
    private val settings get() = activity.supportFragmentManager.primaryNavigationFragment!!
        .childFragmentManager.fragments.first() as SettingsFragment

    private fun pref(key: String) = settings.findPreference<Preference>(key)!!

    /**
     * Reads the title view of the latest Material Dialogs dialog, so every dialog assert compares
     * titles.
     */
    private fun dialogText() = ShadowDialog.getLatestDialog().findViewById<TextView>(com.afollestad.materialdialogs.R.id.md_text_title).text.toString()

    @Test
    fun messageSwitchIsTheValueAChatPushReads() {
        val switch = pref("notification_messages") as SwitchPreferenceCompat
        // Each click flips the value AppManager reports, so the switch writes the very setting a
        // chat push reads.
        assertTrue(switch.isChecked && AppManager.getIsPushMessagesSettingEnabled(activity))
        switch.performClick()
        assertFalse(AppManager.getIsPushMessagesSettingEnabled(activity))
        switch.performClick()
        assertTrue(AppManager.getIsPushMessagesSettingEnabled(activity))
    }

    @Test
    fun withSystemNotificationsOffTheSwitchIsOffAndTurningItOnAsksForSettings() {
        val nm = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        shadowOf(nm).setNotificationsEnabled(false)
        // onResume is called by hand so the fragment re-reads the now disabled system setting
        // without a lifecycle change.
        settings.onResume()
        val switch = pref("notification_messages") as SwitchPreferenceCompat
        assertFalse(switch.isChecked || AppManager.getIsPushMessagesSettingEnabled(activity))
        switch.performClick()
        idle()
        // The click leaves the switch off and opens the permissions dialog instead.
        assertFalse(switch.isChecked)
        assertEquals("Notification Permissions Missing", dialogText())
    }

    @Test
    fun eachEntryOpensItsScreen() {
        val nav = activity.findNavController(R.id.nav_host_fragment)
        pref("notification_history").performClick(); idle()
        assertEquals(R.id.navigation_notifications, nav.currentDestination!!.id)
        nav.popBackStack(); idle()
        pref("send_feedback").performClick(); idle()
        assertEquals(R.id.navigation_feedback, nav.currentDestination!!.id)
        nav.popBackStack(); idle()
        // Support and privacy leave the app through an intent; nextStartedActivity takes each
        // intent off the queue, so every check sees only its own.
        pref("support").performClick()
        assertEquals(SettingsFragment.zendeskSupportUrl, shadowOf(activity).nextStartedActivity.data.toString())
        pref("legal_privacy").performClick()
        assertEquals(SettingsFragment.privacyUrl, shadowOf(activity).nextStartedActivity.data.toString())
        pref("about_version").performClick(); idle()
        assertEquals("App Version: 1.11.1", dialogText())
    }

    private fun openFeedback(text: String) {
        pref("send_feedback").performClick(); idle()
        activity.findViewById<EditText>(R.id.feedback_text_input).setText(text)
        activity.findViewById<Button>(R.id.feedback_btn_submit).performClick()
        idle()
    }

    @Test
    fun feedbackGoesToTheFunctionWithMyDetails() {
        openFeedback("The map is out of date")
        // single also proves exactly one call was recorded.
        val call = FirebaseFunctions.calls.single()
        assertEquals("sendFeedback", call.name)
        val data = call.data as Map<*, *>
        // userName joins the first and last names of the user added in setUp.
        assertEquals("Ann Lee", data["userName"])
        assertEquals("ann@example.com", data["userEmail"])
        assertEquals("The map is out of date", data["body"])
        assertEquals("Feedback Sent!", dialogText())
        ShadowDialog.getLatestDialog().findViewById<Button>(com.afollestad.materialdialogs.R.id.md_button_positive).performClick()
        idle()
        // The dialog's positive button returns to settings.
        assertEquals(R.id.navigation_settings, activity.findNavController(R.id.nav_host_fragment).currentDestination!!.id)
    }

    @Test
    fun leavingFeedbackBeforeTheSendAnswersStillSendsIt() {
        pref("send_feedback").performClick(); idle()
        activity.findViewById<EditText>(R.id.feedback_text_input).setText("The map is out of date")
        activity.findViewById<Button>(R.id.feedback_btn_submit).performClick()
        // Back is pressed before any idle, so the screen leaves while the send is still pending;
        // executePendingTransactions finishes the pop first.
        activity.onBackPressed()
        activity.supportFragmentManager.primaryNavigationFragment!!.childFragmentManager.executePendingTransactions()
        idle()
        // The call is still made exactly once and the app ends on settings.
        assertEquals("sendFeedback", FirebaseFunctions.calls.single().name)
        assertEquals(R.id.navigation_settings, activity.findNavController(R.id.nav_host_fragment).currentDestination!!.id)
    }

    @Test
    fun blankFeedbackIsRefused() {
        // Whitespace-only text counts as blank: no call is made and an Error dialog appears.
        openFeedback("   ")
        assertTrue(FirebaseFunctions.calls.isEmpty())
        assertEquals("Error", dialogText())
    }
}

/**
 * Runs LoginActivity with nobody signed in, since reset is not followed by addUser.
 */
@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {
    @Before
    fun setUp() = TestBackend.reset()

    @Test
    fun signedOutLoginRunsTheCheckAndStaysUsable() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        idle()
        // In this run the check fails and logs under UpdateManager, yet login must neither finish
        // nor disable sign in.
        assertTrue(ShadowLog.getLogsForTag("UpdateManager").any { it.msg.startsWith("Failed to check App Update Status") })
        assertFalse(login.isFinishing)
        assertTrue(login.findViewById<Button>(R.id.login_btn_sign_in).isEnabled)
    }

    @Test
    fun skipFlagFromACancelledUpdateSkipsTheNextCheckOnce() {
        // A cancelled result sets the skip flag, and the next LoginActivity start clears it, so
        // only one check is skipped.
        com.elronix.crisis.managers.UpdateManager.handleOnActivityResult(321, android.app.Activity.RESULT_CANCELED, null)
        assertTrue(AppManager.isSkipInAppUpdateCheck)
        Robolectric.buildActivity(LoginActivity::class.java).setup()
        idle()
        assertFalse(AppManager.isSkipInAppUpdateCheck)
    }
}
