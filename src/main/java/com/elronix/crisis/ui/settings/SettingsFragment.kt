package com.elronix.crisis.ui.settings

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.Menu
import android.view.MenuInflater
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.navigation.fragment.findNavController
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import com.afollestad.materialdialogs.MaterialDialog
import com.elronix.crisis.MobileNavigationDirections
import com.elronix.crisis.R
import com.elronix.crisis.utils.DialogHelper
import com.elronix.crisis.utils.PreferencesHelper

/**
 * Settings screen built from R.xml.preferences. It covers message notifications, notification
 * history, support, privacy, feedback and app version.
 */
class SettingsFragment : PreferenceFragmentCompat() {
    private lateinit var messageNotificationsPref: SwitchPreferenceCompat

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu is not called and the activity's menu items would stay
        // visible.
        setHasOptionsMenu(true)
    }

    override fun onResume() {
        super.onResume()

        // Runs on return from system settings as well. If notifications are off for the app, the
        // switch is shown unchecked. Setting isChecked directly does not run the change listener,
        // but it stores false in the same preference the app reads.
        if (!NotificationManagerCompat.from(requireContext()).areNotificationsEnabled()) {
            messageNotificationsPref.isChecked = false
        }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // The switch persists into the app's own preferences file, where the push handler reads it.
        preferenceManager.sharedPreferencesName = PreferencesHelper.PREFS_FILENAME
        // Load the preferences XML by its unique resource id
        setPreferencesFromResource(R.xml.preferences, rootKey)

        // Build CustomTabIntent used by all Preferences that open Urls via CustomTabIntent
        val customTab = CustomTabsIntent.Builder()
            .setToolbarColor(ContextCompat.getColor(requireContext(), R.color.colorPrimary))
            .setShowTitle(true)
            .build()

        // The key must exist in R.xml.preferences as a SwitchPreferenceCompat, or this cast
        // throws. It runs during onCreate, so it is assigned before onResume reads it.
        messageNotificationsPref = findPreference<Preference>("notification_messages") as SwitchPreferenceCompat
        // Returning true accepts the new switch state and returning false keeps the old one. The
        // change is only accepted while the system allows notifications.
        messageNotificationsPref.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { pref, newValue ->
            if(NotificationManagerCompat.from(requireContext()).areNotificationsEnabled()) {
                // Message Notifications - Switch changed
                if (newValue as Boolean) {
                    // Message Notifications - Switch On

                    Log.d(TAG, "Message Notifications have been enabled!")
                    val pref = PreferencesHelper(requireContext())

                    // Store message notifications as enabled
                    pref.setMessageNotificationsEnabled(true)

                } else if (!newValue) {
                    // Message Notifications - Switch Off

                    Log.d(TAG, "Message Notifications have been disabled!")
                    val pref = PreferencesHelper(requireContext())

                    // Store message notifications as disabled
                    pref.setMessageNotificationsEnabled(false)

                }

                true
            } else {
                // Notifications have been disabled for this app in System Settings!!
                // Display dialog prompting to go to settings
                val dlg = MaterialDialog(requireContext())
                dlg.title(text ="Notification Permissions Missing")
                dlg.message(text = "You must allow this App to access Notifications in your device's Settings before you can enable push notifications.\n\nRemember to come back to this page and enable notifications after accepting the permissions in your device Settings.")
                dlg.negativeButton(text = "Cancel"){}
                dlg.positiveButton(text = "Go to Settings"){
                    // From API 26 the per-app notification settings page can be opened directly.
                    // Older versions fall back to the app details page.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // For Android Version Oreo and above redirect to app notification settings
                        val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        intent.putExtra(Settings.EXTRA_APP_PACKAGE, requireContext().packageName)
                        requireContext().startActivity(intent)
                    } else {
                        // For below Oreo, redirect to App Info settings
                        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        intent.data = Uri.fromParts("package", requireContext().packageName, null)
                        requireContext().startActivity(intent)
                    }
                }
                dlg.show()

                // Do not allow the preference to change if the notifications have been disabled in system settings!
                false
            }
        }

        // Notification History - Open Notifications Fragment
        val notificationHistoryPref = findPreference<Preference>("notification_history")
        notificationHistoryPref?.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            val action = MobileNavigationDirections.actionMainOpenNotifications()
            findNavController().navigate(action)
            return@OnPreferenceClickListener true
        }

        // Support - Open support portal
        val zendeskSupportPref = findPreference<Preference>("support")
        zendeskSupportPref?.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            // Opens in the custom tab built above, with the primary colour as toolbar and the page
            // title shown.
            customTab.launchUrl(requireContext(), Uri.parse(zendeskSupportUrl))
            return@OnPreferenceClickListener true
        }

        // Legal Privacy - Open Privacy policy
        val privacyPref = findPreference<Preference>("legal_privacy")
        privacyPref?.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            customTab.launchUrl(requireContext(), Uri.parse(privacyUrl))
            return@OnPreferenceClickListener true
        }

        // Feedback - Open FeedbackFragment
        val feedbackPref = findPreference<Preference>("send_feedback")
        feedbackPref?.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            // Uses the settings-to-feedback action rather than a global one, so the back stack
            // returns here.
            val action = SettingsFragmentDirections.actionSettingsToFeedback()
            findNavController().navigate(action)
            return@OnPreferenceClickListener true
        }

        // App Version - Display App version in an alert dialog box
        val versionPref = findPreference<Preference>("about_version")
        versionPref?.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            try {
                val packageManager = context?.packageManager
                // Flags 0 ask for no extra package data. The name and code are those of the
                // installed package.
                val packageInfo: PackageInfo? = packageManager?.getPackageInfo(requireContext().packageName, 0)
                val versionName = packageInfo?.versionName
                val versionCode = packageInfo?.versionCode
                DialogHelper.showSimpleDialog(context, "App Version: $versionName", "Build $versionCode")
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
                Log.e(TAG, "PackageManager Catch : $e")
            }

            return@OnPreferenceClickListener true
        }
    }

    // Clear menu items
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Removes the items already in the menu before super, so this screen shows no options
        // menu.
        menu.clear()
        super.onCreateOptionsMenu(menu, inflater)
    }

    companion object {
        const val TAG = "Settings"
        const val zendeskSupportUrl = "https://desk.zoho.com/portal/companyportal/kb/company-kb"
        const val termsConditionsUrl = ""
        const val privacyUrl = "https://www.company.example/privacy-policy/"
    }
}
