/*
 * Shows the home dashboard for the signed-in user. A stored admin flag picks the layout, which
 * stays hidden until the current user has been fetched; then it is filled with the avatar, name,
 * role and navigation cards. onViewCreated fetches the user asynchronously and hands it to
 * loadUIWithUser. That method syncs the push token on the first load after login, and logs out
 * accounts that are disabled or could not be loaded. While the fragment is resumed, a local
 * broadcast repaints the avatar status dot, and the forms card is shown or hidden by whether
 * company forms exist. The meeting card sets isMeetingVideo before opening a user picker, whose
 * listener reads that flag and the stored user to host a call.
 */
package com.elronix.crisis.ui.dashboard

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.addCallback
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.fragment.findNavController

import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.firebase.iid.FirebaseInstanceId
import com.hbb20.GThumb
import com.elronix.crisis.MobileNavigationDirections
import com.elronix.crisis.R
import com.elronix.crisis.managers.AppManager
import com.elronix.crisis.managers.CallManager
import com.elronix.crisis.managers.FormManager
import com.elronix.crisis.managers.UserManager
import com.elronix.crisis.models.User
import com.elronix.crisis.models.getFullName
import com.elronix.crisis.models.isAccountEnabled
import com.elronix.crisis.models.isAdmin
import com.elronix.crisis.receivers.CovidAlarmReceiver
import com.elronix.crisis.ui.BaseFragment
import com.elronix.crisis.ui.views.DashboardCard
import com.elronix.crisis.ui.views.UserPickerListener
import com.elronix.crisis.ui.views.UserPickerSheetDialog
import com.elronix.crisis.utils.DialogHelper
import com.elronix.crisis.utils.PreferencesHelper

class DashboardFragment : BaseFragment() {

    /**
     * Stays null until loadUIWithUser finds it for an enabled user, so any
     * refreshAvatarStatusIndicator call made earlier, such as from onResume before the user
     * arrives, does nothing.
     */
    private var avatarStatusIndicator: View? = null
    private var flashCard: DashboardCard? = null
    /**
     * Assigned in onCreateView; the forms callback started in onResume writes to it, which relies
     * on the view existing by the time the fragment resumes.
     */
    private lateinit var formsCard: DashboardCard
    /**
     * Set only in the getCurrentUser callback; refreshAvatarStatusIndicator and userPickerListener
     * both read it and see null until that callback has run.
     */
    private var user: User? = null

    /**
     * Written by the meeting sheet options just before the picker opens, then read by
     * userPickerListener.onFinish to choose a video or a voice call.
     */
    var isMeetingVideo: Boolean = false

    private val TAG = "Dashboard"

    /**
     * Registered in onResume and unregistered in onPause, so check-in status changes only repaint
     * the dot while the fragment is resumed.
     */
    private val checkInStatusChanged = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            refreshAvatarStatusIndicator()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Log.e(TAG, "onCreate()")

        // The callback is bound to this fragment's lifecycle, and its empty body consumes back
        // presses while the fragment is active.
        requireActivity().onBackPressedDispatcher.addCallback(this) {
            // Do nothing to disable the button
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {

        val preferencesHelper = PreferencesHelper(requireContext())

        // The layout comes from a stored preference because the User has not been fetched yet; the
        // flash card handler later checks user.isAdmin instead.
        val root = if (preferencesHelper.isUserAdmin) {
            inflater.inflate(R.layout.fragment_dashboard_admin, container, false)
        } else {
            inflater.inflate(R.layout.fragment_dashboard, container, false)
        }

        formsCard = root.findViewById(R.id.dash_forms_card)

        // It becomes visible only at the end of loadUIWithUser for an enabled user; for a disabled
        // or null user it stays hidden behind the error dialog.
        root.visibility = View.INVISIBLE

        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        showLoading()

        // hideLoading runs before the UI is built, so the spinner also goes away when the callback
        // delivers a null user.
        AppManager.getCurrentUser { user ->
            this.user = user
            hideLoading()
            loadUIWithUser(view, user)
        }
    }

    override fun onResume() {
        super.onResume()

        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(checkInStatusChanged, IntentFilter("CHECK_IN_STATUS_CHANGED"))

        // Repaints on every resume to catch check-in changes broadcast while the receiver was
        // unregistered.
        refreshAvatarStatusIndicator()

        // The error argument is not inspected, so a failed fetch that returns a null list hides
        // the card the same way an empty list does; INVISIBLE keeps the card's layout space.
        FormManager.getCompanyForms { list, e ->

            if (list == null || list.size == 0) {
                // Company Forms Empty, hide the card
                formsCard.visibility = View.INVISIBLE
            } else {
                formsCard.visibility = View.VISIBLE
            }
        }
    }

    override fun onPause() {
        super.onPause()

        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(checkInStatusChanged)
    }

    private fun loadUIWithUser(view: View, user: User?) {

        // The flag is cleared before anything else, so only the first dashboard load after login
        // attempts the token sync, even if the user is null or the token fetch fails.
        if (AppManager.isLoggingIn()) {
            AppManager.setLoggingIn(false)

            user?.let { nonNullUser ->
                nonNullUser.reference?.let {
                    // Asynchronous; the listener runs after loadUIWithUser has returned, and it
                    // writes nothing when the task fails or yields no token.
                    FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener { task -> // If this task of getting FCM token has failed, print out an Exception
                        if (!task.isSuccessful) {
                            Log.e(TAG, "FCM Token - getInstanceId failed", task.exception)
                            return@addOnCompleteListener
                        }

                        // Get FCM token
                        val token = task.result?.token

                        // Token exists?
                        token?.let {
                            // If user has no FCM Token or a different FCM token, the database needs to be updated
                            val updateNeeded = nonNullUser.fcmToken == null || !nonNullUser.fcmToken!!.containsKey("android") || !nonNullUser.fcmToken!!["android"]!!.contains(token)

                            // If token is different, update DB with new Token
                            if (updateNeeded) {
                                // An update is written when fcmToken is null, has no "android"
                                // key, or has an "android" entry that does not contain the current
                                // token; for example, a map whose only key is "ios" triggers a
                                // write.
                                nonNullUser.setFirebaseToken(view.context, token)
                            }
                        }
                    }
                }
            }
        }

        // A null user means the user data could not be loaded
        if (user != null) {
            // Inactive accounts are logged out
            if (!user.isAccountEnabled()) {

                // User is Inactive
                if (this.user?.deleted == true) {
                    // deleted is checked before deactivated, so an account with both flags set
                    // gets the deleted message; each branch logs out from its dialog callback.
                    DialogHelper.showError(requireContext(), "This account has been deleted.\nPlease contact your manager to use this app.") {
                        AppManager.logoutAndReturnToLogin(requireContext())
                    }
                } else if (this.user?.deactivated == true) {
                    DialogHelper.showError(requireContext(), "This account has been deactivated.\nPlease contact your manager to use this app.") {
                        AppManager.logoutAndReturnToLogin(requireContext())
                    }
                } else {
                    // Reached when isAccountEnabled is false but neither the deleted nor the
                    // deactivated flag is true.
                    DialogHelper.showError(requireContext(), "Failed to determine this account's status, account may not be activated.\n\nPlease contact the developers to report this problem.") {
                        AppManager.logoutAndReturnToLogin(requireContext())
                    }
                }

                // Returning here skips all card wiring and leaves the root view invisible behind
                // the dialog.
                return
            }

            // User is active!
            // Update status indicator image, shows a green, black, or yellow dot.
            // Green: User is available for calls.
            // Black: User is marked offline
            // Yellow: User needs to check in
            avatarStatusIndicator = view.findViewById(R.id.dash_avatar_offline_view)
            // This is the first call that can paint, since the indicator view has only just been
            // assigned.
            refreshAvatarStatusIndicator()

            // Load user image
            val gThumb = view.findViewById<GThumb>(R.id.dash_avatar_gthumb)
            gThumb.loadThumbForName(user.profilePicture, user.firstName, user.lastName)
            // Setup button for users to open the profile page
            gThumb.setOnClickListener {
                // Get current user's document path
                AppManager.getCurrentUserRef()?.path?.let { currentUserRefPath ->
                    // Navigate
                    DashboardFragmentDirections.actionDashboardOpenProfile(currentUserRefPath).apply {
                        // Navigation happens only when the current user's reference path is
                        // available; otherwise the tap does nothing.
                        findNavController().navigate(this)
                    }
                }
            }

            // Load user's name on top of Dashboard
            view.findViewById<TextView>(R.id.dash_text_name).text = user.getFullName() ?: "Unknown User"
            // Load user's role on top of Dashboard
            view.findViewById<TextView>(R.id.dash_text_role).text = user.role ?: "Unknown Role"
            // The dialog is a nullable var declared first so the option handlers can dismiss it;
            // it is assigned and shown before either option can be tapped.
            view.findViewById<DashboardCard>(R.id.dash_meeting_card).setOnClickListener { view ->
                var dialog: BottomSheetDialog? = null
                val dialogView = layoutInflater.inflate(R.layout.bottom_sheet_meeting_options, null)
                val videoCallView = dialogView.findViewById<LinearLayout>(R.id.bottom_meeting_layout_start_video_call)
                videoCallView.setOnClickListener {
                    isMeetingVideo = true
                    // Both options build a fresh picker with the same listener and differ only in
                    // the isMeetingVideo value set just before.
                    val userPickerDialog = UserPickerSheetDialog(this.userPickerListener)
                    userPickerDialog.show(childFragmentManager, "UserPicker")
                    dialog?.dismiss()
                }
                val startVoipView = dialogView.findViewById<LinearLayout>(R.id.bottom_meeting_layout_start_voip)
                startVoipView.setOnClickListener {
                    isMeetingVideo = false
                    val userPickerDialog = UserPickerSheetDialog(userPickerListener)
                    userPickerDialog.show(childFragmentManager, "UserPicker")
                    dialog?.dismiss()
                }
                dialog = BottomSheetDialog(requireActivity())
                dialog.setContentView(dialogView)
                dialog.show()
            }
            view.findViewById<DashboardCard>(R.id.dash_messages_card).setOnClickListener {
                DashboardFragmentDirections.actionDashboardOpenMessages().apply {
                    findNavController().navigate(this)
                }
            }
            view.findViewById<DashboardCard>(R.id.dash_library_card).setOnClickListener {
                // Opens the library through a global navigation action with a null argument,
                // unlike the other cards, which use dashboard actions.
                MobileNavigationDirections.actionMainOpenLibrary(null).apply {
                    findNavController().navigate(this)
                }
            }
            view.findViewById<DashboardCard>(R.id.dash_checklist_card).setOnClickListener {
                DashboardFragmentDirections.actionDashboardOpenEmergencyChecklist().apply {
                    findNavController().navigate(this)
                }
            }
            view.findViewById<DashboardCard>(R.id.dash_teams_card).setOnClickListener {
                DashboardFragmentDirections.actionDashboardOpenTeams().apply {
                    findNavController().navigate(this)
                }
            }
            view.findViewById<DashboardCard>(R.id.dash_forms_card).setOnClickListener {
                DashboardFragmentDirections.actionDashboardOpenForms().apply {
                    findNavController().navigate(this)
                }
            }

            // For non-admin users no listener is attached, so the flash card does not respond to
            // taps.
            if (user.isAdmin) {
                view.findViewById<DashboardCard>(R.id.dash_flash_card).setOnClickListener {
                    DashboardFragmentDirections.actionDashboardOpenFlash().apply {
                        findNavController().navigate(this)
                    }
                }
            }
            // Shows the whole view now that all content has properly loaded
            view.visibility = View.VISIBLE

            // Schedule the Covid check-in alarm if it is needed
            CovidAlarmReceiver.checkIfCovidAlarmNeedsSetup(context)

        } else {
            // The user data could not be loaded, so the user is logged out
                MaterialDialog(requireContext()).cancelable(false).show {
                    // The dialog is not cancelable, so OK, which logs out, is the only way to
                    // dismiss it.
                    title(text = "Reauth Required")
                    message(text = "Failed to retrieve your User data, you will now be automatically logged out.\n\nPlease log back in to fix this issue.")
                    positiveButton(text = "OK") {
                        AppManager.logoutAndReturnToLogin(context)
                    }
                }
        }
    }

    /**
     * Paints in order: black if the user is offline, else green, then yellow overrides either when
     * a check-in is pending. For example, an offline user waiting for check-in shows yellow, and a
     * null user shows green unless a check-in is pending.
     */
    private fun refreshAvatarStatusIndicator() {
        avatarStatusIndicator?.let {

            if (this.user?.isOffline == true) {
                // Set avatar status indicator to black to signalize that
                // this user is NOT available for calls
                it.background = ContextCompat.getDrawable(requireContext(), R.drawable.round_black)
            } else {
                // Set avatar status indicator to green to signalize that
                // this user is available for calls
                it.background = ContextCompat.getDrawable(requireContext(), R.drawable.round_green)
            }

            if (AppManager.isWaitingForCheckIn()) {
                // Set avatar status indicator to yellow to signalize that
                // this user needs to check in to app again.
                it.background = ContextCompat.getDrawable(requireContext(), R.drawable.round_yellow)
            }
        }
    }

    /**
     * Writes the user's isOffline field; going online also clears dateOfflineShouldEnd by writing
     * null to it.
     */
    private fun updateIncorrectOfflineStatus(isOffline: Boolean) {

        // Update "isOffline" status on database for current user
        val updatedFields: Map<String, Any?> = if (isOffline) {
            mapOf("isOffline" to true)
        } else {
            mapOf("isOffline" to false, "dateOfflineShouldEnd" to null)
        }

        AppManager.getCurrentUserRef()?.let {

            it.update(updatedFields)
                    .addOnSuccessListener {
                        Log.e(TAG, "updateIncorrectOfflineStatus(): 'isOffline' has been updated to $isOffline")
                        // The cached current-user data is cleared only after a successful write;
                        // on failure the cache is left untouched.
                        UserManager.removeCurrentUserDataFromCache()
                    }
                    .addOnFailureListener {
                        Log.e(TAG, "updateIncorrectOfflineStatus(): Failed to update status to match 'dateOfflineShouldEnd' expiration")
                    }
        }
    }

    /**
     * Built when the fragment is constructed; onFinish reads user and isMeetingVideo at the moment
     * the picker finishes, not when it was opened.
     */
    val userPickerListener = object : UserPickerListener {
        override fun onFinish(selectedUsers: List<User>) {
            if (user?.agoraID != null){
                Log.e("TEST", "userPickerListener isMeetingVideo = $isMeetingVideo")
                // A non-null agoraID means user was non-null at the check just above, which the !!
                // relies on.
                CallManager.hostNewCall(context = requireContext(), selectedUsers, isMeetingVideo, user!!)
            }
            else{
                // Shown when the user has no agoraID or is still null, so no call is hosted.
                DialogHelper.showError(context, "Your account is missing it's Agora ID, you cannot participate in any video calls. Please reach out to your administrator to fix this problem.")
            }

        }

        // Cancelling does nothing, and isMeetingVideo keeps its last value until an option is
        // tapped again.
        override fun onCancel() {

        }
    }



}
