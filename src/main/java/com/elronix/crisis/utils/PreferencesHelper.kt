/*
 * Keeps the signed-in user's profile, company, notification and app-lifecycle values in one
 * private SharedPreferences file, each as a Kotlin property. Every getter reads its key with a
 * fixed default, and every setter writes it with apply(). The function wrappers with distinct JVM
 * names give Java callers method-style access to the same properties. The last-closed time is
 * stored as a string of epoch milliseconds and is parsed back on each read.
 */
package com.elronix.crisis.utils

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import java.util.Date

class PreferencesHelper(val context: Context) {

    companion object {
        const val PREFS_FILENAME = "com.elronix.crisis.prefs"
        private const val USER_COVID_NOTIFICATION_ALARM_SET = "user.covid.notification.alarm"
        private const val USER_COMPANY_ID = "user.company.id"
        private const val USER_FULL_NAME = "user.name.full"
        private const val USER_ROLE_IS_ADMIN = "user.role.admin"
        private const val USER_PHOTO = "user.photo"
        private const val COMPANY_PHOTO = "company.photo"
        // The settings switch stores under this key in this file (SettingsFragment), so both read one value.
        private const val DEVICE_PUSH_MESSAGES = "notification_messages"
        private const val ORIGINAL_PUSH_TOKEN = "device.push.token"
        private const val APP_LAST_CLOSED_TIME = "app.close"
    }

    /**
     * Opened once per helper, and every property reads and writes this same file.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)

    var isMessageNotificationsEnabled: Boolean
        get() = prefs.getBoolean(DEVICE_PUSH_MESSAGES, true)
        set(value) {
            // apply() updates the in-memory values at once and writes to disk in the background,
            // so a read right after the set already sees the new value.
            prefs.edit().putBoolean(DEVICE_PUSH_MESSAGES, value).apply()
        }
    /**
     * The JVM names must differ from the property's generated accessors, whose signatures these
     * functions would otherwise duplicate.
     */
    @JvmName("isMessageNotificationsEnabledFn") fun isMessageNotificationsEnabled() = isMessageNotificationsEnabled
    @JvmName("setMessageNotificationsEnabledFn") fun setMessageNotificationsEnabled(value: Boolean) { isMessageNotificationsEnabled = value }

    var companyId: String?
        get() = prefs.getString(USER_COMPANY_ID, null)
        set(value) {
            // Passing null to putString removes the key, so the getter then returns null again.
            prefs.edit().putString(USER_COMPANY_ID, value).apply()
        }

    var userFullName: String?
        get() = prefs.getString(USER_FULL_NAME, null)
        set(value) {
            prefs.edit().putString(USER_FULL_NAME, value).apply()
        }

    var isUserAdmin: Boolean
        get() = prefs.getBoolean(USER_ROLE_IS_ADMIN, false)
        set(value) {
            prefs.edit().putBoolean(USER_ROLE_IS_ADMIN, value).apply()
        }

    var covidAlarmDateSet: String?
        get() = prefs.getString(USER_COVID_NOTIFICATION_ALARM_SET, null)
        set(value) {
            prefs.edit().putString(USER_COVID_NOTIFICATION_ALARM_SET, value).apply()
        }


    var userPhotoUrl: String?
        get() = prefs.getString(USER_PHOTO, null)
        set(value) {
            prefs.edit().putString(USER_PHOTO, value).apply()
        }

    var companyPhotoUrl: String?
        get() = prefs.getString(COMPANY_PHOTO, null)
        set(value) {
            prefs.edit().putString(COMPANY_PHOTO, value).apply()
        }

    var appLastClosedTime: Date?
        get() {
            val dateString = prefs.getString(APP_LAST_CLOSED_TIME, null)
            // Returns null when the key is absent or the stored text is not a number. For example,
            // "1700000000000" becomes Date(1700000000000).
            if (dateString != null) {
                try {
                    val dateLong = dateString.toLong()
                    return Date(dateLong)
                } catch (e: Exception) {
                    Log.e(PREFS_FILENAME, "Failed to parse dateString into Date()")
                }
            }
            return null
        }
        set(value) {
            // A null date turns into the text "null", which fails toLong() on the next read, so
            // the getter returns null for it too.
            val dateString = value?.time.toString()
            prefs.edit().putString(APP_LAST_CLOSED_TIME, dateString).apply()
        }
    @JvmName("setAppLastClosedTimeFn") fun setAppLastClosedTime(value: Date?) { appLastClosedTime = value }
    var originalFirebaseToken: String?
        get() = prefs.getString(ORIGINAL_PUSH_TOKEN, null)
        set(value) {
            prefs.edit().putString(ORIGINAL_PUSH_TOKEN, value).apply()
        }
}
