/*
 * Tests the COVID follow-up reminder end to end on Robolectric. Each test seeds a user document,
 * optionally with a covid19 map, and starts MainActivity through the StartedActivities rule.
 * Alarms set by the edit-profile save or by the dashboard start are read back from the
 * AlarmManager shadow. Firing one sends its PendingIntent, and the notification it posts carries
 * the intent that reopens MainActivity. signInAndStart stops any running screen before starting a
 * new one, and every test resets the backend first.
 */
package com.elronix.crisis.receivers

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import androidx.navigation.findNavController
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.elronix.crisis.MainActivity
import com.elronix.crisis.R
import com.elronix.crisis.StartedActivities
import com.elronix.crisis.TestBackend
import com.elronix.crisis.clickMenuItem
import com.elronix.crisis.dialogMessage
import com.elronix.crisis.settle
import com.google.firebase.Timestamp
import java.util.Calendar
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** COVID follow-up reminder (J30): scheduled from a saved profile or the dashboard, fired by CovidAlarmReceiver. */
@RunWith(RobolectricTestRunner::class)
class CovidAlarmReceiverTest {

    /**
     * These are getters, not stored values, so each read fetches the current application's system
     * services.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()
    private val alarms get() = shadowOf(context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    private val notifications get() = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
    /**
     * Document id of the user that signInAndStart added last, used to read that user's document
     * back.
     */
    private lateinit var me: String

    /**
     * Destroys any MainActivity a test left running, so its receivers do not reach later tests.
     */
    @get:Rule
    val started = StartedActivities()

    /**
     * Clears the documents and sign-in left by an earlier test.
     */
    @Before
    fun setUp() = TestBackend.reset()

    @Test
    fun savingAFirstDoseSetsTheFollowUpAlarmWhoseNotificationOpensMyProfile() {
        // vaccineTracking enables the COVID section of the edit page, which openMyEditPage asserts
        // is visible.
        TestBackend.addCompany(vaccineTracking = true)
        val activity = signInAndStart()
        openMyEditPage(activity)
        activity.findViewById<CheckBox>(R.id.profile_edit_covid_initial_checkbox).performClick()  // opens the date picker
        settle()
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
        // The picker's positive button keeps the date it opened with, and that date comes back as
        // initialDate.
        settle()
        activity.findViewById<Button>(R.id.profile_edit_btn_save).performClick()
        settle()

        // The app stores the dose data as a nested map inside the user's document.
        @Suppress("UNCHECKED_CAST")
        val covid = TestBackend.doc("users/$me")!!["covid19"] as Map<String, Any?>
        assertEquals(true, covid["initial"])
        assertEquals(false, covid["secondary"])
        val first = (covid["initialDate"] as Timestamp).toDate()
        val followUp = (covid["secondaryDate"] as Timestamp).toDate()
        // The follow-up is 28 calendar days after the first dose: a first dose on the 3rd of a
        // 31-day month gives a follow-up on the 31st.
        assertEquals(Calendar.getInstance().apply { time = first; add(Calendar.DAY_OF_YEAR, 28) }.time, followUp)
        assertEquals("COVID alarm was created.", ShadowToast.getTextOfLatestToast())
        // single() also proves that the save set exactly one alarm.
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(AlarmManager.RTC, alarm.type)
        // at8 keeps the follow-up's date and changes only its hour, to 8.
        assertEquals(at8(followUp), alarm.triggerAtTime)

        // Sending the PendingIntent runs CovidAlarmReceiver as the alarm would at its trigger
        // time.
        alarm.operation!!.send()                                           // the alarm fires
        settle()
        val notification = notifications.allNotifications.single()
        assertEquals("COVID-19 Vaccination Reminder", shadowOf(notification).contentTitle)
        // savedIntent is the Intent wrapped by the notification's tap action.
        val open = shadowOf(notification.contentIntent).savedIntent
        started.stopAll()                                                 // the app was left meanwhile
        // Started from that intent as a fresh launch, the app must land on the profile destination
        // rather than the dashboard.
        val reopened = started.main(open)
        settle()
        assertEquals(R.id.navigation_profile, reopened.findNavController(R.id.nav_host_fragment).currentDestination?.id)
        assertEquals("My Profile", reopened.supportActionBar?.title)
    }

    @Test
    fun theDashboardSetsTheAlarmOncePerFollowUpDate() {
        TestBackend.addCompany(vaccineTracking = true)
        // The follow-up is 10 days ahead, and covid() puts the first dose 28 days before it.
        val followUp = Date(System.currentTimeMillis() + 10L * 24 * 3600 * 1000)
        signInAndStart(covid(secondary = false, followUp = followUp))
        // The alarm is set by the dashboard start alone, with one toast for it.
        assertEquals(at8(followUp), alarms.scheduledAlarms.single().triggerAtTime)
        assertEquals(1, ShadowToast.shownToastCount())

        started.stopAll()
        // A second dashboard start with the same follow-up date shows no new toast, and the alarm
        // count stays at 1.
        started.main()                                                    // the dashboard again
        settle()
        assertEquals(1, alarms.scheduledAlarms.size)
        assertEquals(1, ShadowToast.shownToastCount())
    }

    @Test
    fun noAlarmOnceTheSecondDoseIsDoneOrWhenTheFirstDoseHasNoDate() {
        TestBackend.addCompany(vaccineTracking = true)
        // secondary true means the second dose is recorded, so no reminder is due.
        signInAndStart(covid(secondary = true))
        assertEquals(0, alarms.scheduledAlarms.size)

        // First dose ticked, but the date picker cancelled: nothing to remind of, and no crash.
        val activity = signInAndStart()
        // A new user with no covid19 map, whose edit page starts with the first-dose box unticked.
        openMyEditPage(activity)
        activity.findViewById<CheckBox>(R.id.profile_edit_covid_initial_checkbox).performClick()
        settle()
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.NEGATIVE).performClick()
        // The negative button cancelled the picker, leaving the box ticked with no date to save.
        activity.findViewById<Button>(R.id.profile_edit_btn_save).performClick()
        settle()
        // The tick is saved even without a date.
        assertEquals(true, (TestBackend.doc("users/$me")!!["covid19"] as Map<*, *>)["initial"])
        // Only the plain update dialog shows, with no alarm toast after it.
        assertEquals("Your profile has been updated.", dialogMessage())
        assertEquals(0, alarms.scheduledAlarms.size)
        assertNull(ShadowToast.getLatestToast())
    }

    @Test
    fun aFirstDoseWithNoFollowUpDateAfterAnEarlierAlarmSetsNoAlarm() {
        TestBackend.addCompany(vaccineTracking = true)
        // The default follow-up is 20 days ahead, which gives this first user one alarm.
        signInAndStart(covid(secondary = false))                           // an earlier follow-up's alarm
        assertEquals(1, alarms.scheduledAlarms.size)

        // A second user. signInAndStart stops the first user's screen, but that alarm stays
        // scheduled.
        signInAndStart(hashMapOf("initial" to true))                       // this dose has no follow-up date
        assertNull(dialogMessage())                                        // no "Failed to retrieve your User data"
        // Still only the earlier alarm.
        assertEquals(1, alarms.scheduledAlarms.size)
    }

    @Test
    fun aFollowUpWithNoSecondDoseFlagStillNotifiesWhenTheAlarmFires() {
        TestBackend.addCompany(vaccineTracking = true)
        // With null, covid() leaves the secondary key out of the map.
        signInAndStart(covid(secondary = null))
        val alarm = alarms.scheduledAlarms.single()

        alarm.operation!!.send()
        settle()
        assertEquals("COVID-19 Vaccination Reminder", shadowOf(notifications.allNotifications.single()).contentTitle)
    }

    // ---- helpers ----

    private fun covid(secondary: Boolean?, followUp: Date = Date(System.currentTimeMillis() + 20L * 24 * 3600 * 1000)): HashMap<String, Any?> {
        // initialDate is followUp minus 28 days, matching the app's own spacing. The secondary key
        // is put only when a value is given, so documents without it can be modelled.
        val map = hashMapOf<String, Any?>("initial" to true, "initialDate" to Timestamp(Date(followUp.time - 28L * 24 * 3600 * 1000)),
            "secondaryDate" to Timestamp(followUp))
        if (secondary != null) map["secondary"] = secondary
        return map
    }

    /**
     * Minutes, seconds and milliseconds stay as in date. Only the hour becomes 8, so 14:35:12
     * becomes 08:35:12 on the same day.
     */
    private fun at8(date: Date) = Calendar.getInstance().apply { time = date; set(Calendar.HOUR_OF_DAY, 8) }.timeInMillis

    /**
     * Counter that keeps each user's first name unique within a test: Me1, Me2 and so on.
     */
    private var users = 0

    private fun signInAndStart(covid19: Map<String, Any?>? = null): MainActivity {
        val first = "Me${++users}"
        // The covid19 map, when given, goes into the user document as an extra field.
        me = TestBackend.addUser(first, "Myself", extra = covid19?.let { mapOf("covid19" to it) } ?: emptyMap())
        TestBackend.signIn("${first.lowercase()}@example.com")
        // Only one MainActivity runs at a time, so the alarms and toasts that follow come from
        // this user's start.
        started.stopAll()
        val activity = started.main()
        settle()
        return activity
    }

    /** Dashboard avatar → my profile → its Edit menu item. */
    private fun openMyEditPage(activity: MainActivity) {
        // The dashboard avatar opens the signed-in user's own profile.
        activity.findViewById<View>(R.id.dash_avatar_gthumb).performClick()
        settle()
        clickMenuItem(activity, R.id.profile_menu_edit)
        assertEquals(R.id.navigation_edit_profile, activity.findNavController(R.id.nav_host_fragment).currentDestination?.id)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.profile_edit_layout_covid).visibility)
        assertFalse(activity.findViewById<CheckBox>(R.id.profile_edit_covid_initial_checkbox).isChecked)
    }
}
