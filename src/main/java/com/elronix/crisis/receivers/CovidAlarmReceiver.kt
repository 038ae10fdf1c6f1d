/*
 * Schedules and delivers a one-time reminder for a COVID follow-up dose.
 * checkIfCovidAlarmNeedsSetup reads the current user's status and, if a follow-up date exists but
 * no follow-up is recorded, sets an alarm aimed at this receiver. It then stores that date string
 * in preferences so the same date is not scheduled again. When the alarm fires, onReceive reads
 * the status again and posts the notification only if the follow-up is still unrecorded. The
 * notification goes to the channel that CallService registers.
 */
package com.elronix.crisis.receivers

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.util.Log
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.elronix.crisis.MainActivity
import com.elronix.crisis.R
import com.elronix.crisis.extensions.toSimpleDateString
import com.elronix.crisis.extensions.toSimpleDateTimeString
import com.elronix.crisis.managers.AppManager
import com.elronix.crisis.models.getCovidStatus
import com.elronix.crisis.services.CallService
import com.elronix.crisis.utils.PreferencesHelper
import java.util.Calendar
import java.util.Locale

class CovidAlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        Log.e(TAG, "onReceive has been triggered!!!")

        AppManager.getCurrentUser {
            // A null dose flag suppresses the reminder, while a null follow-up flag counts as not
            // yet received; the follow-up date is not checked again here.
            it?.getCovidStatus { dosesReceived, vaccinationDate, followUpReceived, followUpDate ->
                if (dosesReceived == true && followUpReceived != true) {
                    val notifyIntent = Intent(context, MainActivity::class.java).apply {
                        addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        putExtra("NOTIFICATION_NAV", "Profile")
                    }
                    // FLAG_ONE_SHOT lets this pending intent be used only once, so a tap opens the
                    // Profile screen a single time.
                    val pendingIntent: PendingIntent = PendingIntent.getActivity(context, 0, notifyIntent, PendingIntent.FLAG_ONE_SHOT)

                    val notificationBuilder = NotificationCompat.Builder(context!!, CallService.DEFAULT_NOTIFICATION_CHANNEL)
                        .setSmallIcon(R.drawable.flash_notification_icon)
                        .setContentTitle("COVID-19 Vaccination Reminder")
                        .setContentText("It's time to get your COVID follow-up inoculation. Please be sure to confirm you've received the follow-up with us.")
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setContentIntent(pendingIntent)
                        .setVibrate(LongArray(2) { 500L })
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)

                    // Uptime millis truncated to Int give each firing its own notification id, so
                    // a new reminder is added rather than replacing an earlier one.
                    NotificationManagerCompat.from(context).notify(SystemClock.uptimeMillis().toInt(), notificationBuilder.build())
                    Log.e("TEST", "COVID-19 Reminder fired!")
                }
            }
        }
    }

    companion object {
        private const val TAG = "CovidAlarmReceiver"

        fun checkIfCovidAlarmNeedsSetup(context: Context?) {
            context?.let { cntxt ->
                AppManager.getCurrentUser {
                    it?.getCovidStatus { receivedVaccine, firstVaccineDate, followUpReceived, followUpDate ->
                        Log.e("TEST TEST", "getCovidStatus = $receivedVaccine, ${firstVaccineDate?.toSimpleDateString()}, $followUpReceived, ${followUpDate?.toSimpleDateString()}")
                        // Without a follow-up date there is nothing to remind of.
                        if (receivedVaccine == true && followUpReceived != true && followUpDate != null) {
                            val alreadySetAlarmForDate = PreferencesHelper(cntxt).covidAlarmDateSet
                            // The comparison uses the date-only string, so another follow-up time
                            // on the same day does not reschedule the alarm.
                            if (alreadySetAlarmForDate != followUpDate.toSimpleDateString()) {
                                // A new date needs no explicit cancel, because AlarmManager.set
                                // drops any earlier alarm with a matching PendingIntent (request
                                // code 10, same intent).
                                if (alreadySetAlarmForDate != null) {
                                    Log.e("TEST TEST", "Alarm with a different time has already been set!!!")
                                }

                                // Only the hour is replaced, so minutes and seconds carry over: a
                                // follow-up stored at 14:30:15 becomes an alarm at 08:30:15 that
                                // day.
                                val calendar: Calendar = Calendar.getInstance(Locale.getDefault()).apply {
                                    timeInMillis = followUpDate.time
                                    set(Calendar.HOUR_OF_DAY, 8)
                                }
                                val alarmManager: AlarmManager = cntxt.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                                val covidAlarmReceiverIntent = Intent(cntxt, CovidAlarmReceiver::class.java)
                                val covidAlarmPendingIntent: PendingIntent = PendingIntent.getBroadcast(cntxt, 10, covidAlarmReceiverIntent, 0)
                                // RTC does not wake the device, so the alarm is delivered when the
                                // device next wakes. A trigger time already in the past fires at
                                // once.
                                alarmManager.set(AlarmManager.RTC, calendar.timeInMillis, covidAlarmPendingIntent)

                                // The date is recorded only after the alarm has been set.
                                PreferencesHelper(cntxt).covidAlarmDateSet = followUpDate.toSimpleDateString()

                                Log.e("TEST TEST", "New covid alarm has been set for ${calendar.time.toSimpleDateTimeString()}")
                                Toast.makeText(cntxt, "COVID alarm was created.", Toast.LENGTH_LONG).show()
                            }
                        }
                    }
                }
            }
        }
    }
}
