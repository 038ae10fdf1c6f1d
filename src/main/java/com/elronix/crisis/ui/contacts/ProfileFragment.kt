/*
 * Shows a user's profile, loaded from the Firestore document path passed in the navigation
 * arguments, and fills the screen once that asynchronous load returns. onCreateView compares that
 * path's reference with AppManager.currentUserRef. That comparison decides whether the offline
 * toggle and menu appear or the chat, call and video buttons do. The load callback sets `user` and
 * `viewAvatarOffline`, which refreshProfileStatusIndicator and the check-in broadcast receiver
 * both rely on. setOfflineMode writes the flag to Firestore and relabels the toggle only on
 * success. The toggle's tag string carries the current state from one click to the next.
 */
package com.elronix.crisis.ui.contacts

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.NavController
import androidx.navigation.findNavController
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.navigation.ui.NavigationUI
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.hbb20.GThumb
import com.elronix.crisis.MainActivity
import com.elronix.crisis.MobileNavigationDirections
import com.elronix.crisis.R
import com.elronix.crisis.extensions.toSimpleDateString
import com.elronix.crisis.managers.AppManager
import com.elronix.crisis.managers.CallManager
import com.elronix.crisis.managers.ChatManager
import com.elronix.crisis.managers.UserManager
import com.elronix.crisis.models.MessageLog
import com.elronix.crisis.models.User
import com.elronix.crisis.models.UserGroup
import com.elronix.crisis.models.Users
import com.elronix.crisis.models.fullName
import com.elronix.crisis.models.getCovidStatus
import com.elronix.crisis.ui.BaseFragment
import com.elronix.crisis.utils.DialogHelper
import java.util.Date

/**
 * Between onResume and onPause, the screen listens for the local CHECK_IN_STATUS_CHANGED broadcast
 * and repaints the avatar dot.
 */
class ProfileFragment : BaseFragment() {

    /**
     * Runs only while registered in onResume, and only repaints the dot; it does not reload the
     * user.
     */
    private val checkInStatusChanged: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            // Before the user has loaded there is no indicator yet; the load paints it.
            if (this@ProfileFragment::viewAvatarOffline.isInitialized) refreshProfileStatusIndicator()
        }
    }

    override fun onResume() {
        super.onResume()
        // Registration is paired with the unregister in onPause, so broadcasts sent while the
        // screen is paused or stopped are not delivered here.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(checkInStatusChanged, IntentFilter("CHECK_IN_STATUS_CHANGED"))
    }

    override fun onPause() {
        super.onPause()
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(checkInStatusChanged)
    }

    companion object {
        private const val TAG = "ProfileFragment"

        /**
         * Lives in the companion so other screens can start a call without an instance of this
         * fragment. It waits for the current user asynchronously and hosts a call whose only
         * invitee is `user`.
         */
        fun startVoipCall(context: Context, user: User) {
            AppManager.getCurrentUser { currentUser: User? ->
                if (currentUser != null)
                {
                    CallManager.hostNewCall(
                            context,
                            arrayListOf(user),
                            false,
                            currentUser
                    )
                }
                else
                {
                    DialogHelper.showError(context, "Failed to call user, please login and try again.")
                }
            }
        }

        /**
         * The only difference from startVoipCall is the `true` passed to hostNewCall in place of
         * `false`.
         */
        fun startVideoCall(context: Context, user: User) {
            AppManager.getCurrentUser { currentUser: User? ->
                if (currentUser != null)
                {
                    CallManager.hostNewCall(
                            context,
                            arrayListOf(user),
                            true,
                            currentUser
                    )
                }
                else
                {
                    DialogHelper.showError(context, "Failed to call user, please login and try again.")
                }
            }
        }
    }

    private val args: ProfileFragmentArgs by navArgs()

    private var userReference: DocumentReference? = null
    /**
     * This is set once in onCreateView by comparing the profile's reference with
     * AppManager.currentUserRef using ==. It then gates the offline section, the title, the
     * buttons and the COVID section.
     */
    private var isCurrentUser = false
    private var user: User? = null
    /**
     * Both fields are set only on the signed-in user's own profile; elsewhere they stay null and
     * the ?. calls in setOfflineMode do nothing.
     */
    private var textOfflineMode: TextView? = null
    private var textOfflineIcon: View? = null

    /**
     * Assigned only inside the user-load callback. Reading it before then throws, which is why the
     * receiver checks isInitialized first.
     */
    private lateinit var viewAvatarOffline: View
    private lateinit var gThumb: GThumb

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.fragment_profile, container, false)

        // Without this call, onCreateOptionsMenu is never invoked for this fragment.
        setHasOptionsMenu(true)

        // The `!!` on the next load call holds because the reference is assigned here just before
        // it.
        userReference = Firebase.firestore.document(args.userRefPath)
        if (userReference == AppManager.currentUserRef) {
            isCurrentUser = true
        }

        // The load callback calls hideLoading first, whatever the result, so every load closes the
        // loading indicator it opened.
        showLoading()
        UserManager.getUser(userReference!!) { user: User? ->
            hideLoading()
            // A screen left before the user loaded has nothing to show it on.
            if (!isAdded) return@getUser
            this.user = user

            // A null user, or a user without the flag, counts as online.
            val isOffline: Boolean = user?.isOffline ?: false

            val gThumb: GThumb = root.findViewById(R.id.profile_avatar_gthumb)
            gThumb.loadThumbForName(user?.profilePicture, user?.firstName, user?.lastName)
            this.gThumb = gThumb

            viewAvatarOffline = root.findViewById(R.id.profile_avatar_offline_view)
            // This must come after viewAvatarOffline is assigned on the line above, because the
            // refresh paints that view.
            refreshProfileStatusIndicator()

            //  ====================
            //  General Information:
            //  ====================
            root.findViewById<TextView>(R.id.profile_text_name).text = user?.fullName
            root.findViewById<TextView>(R.id.profile_text_phone).text = user?.phoneNumber
            root.findViewById<TextView>(R.id.profile_text_email).text = user?.email

            val textTeams: TextView = root.findViewById(R.id.profile_text_teams)
            // Teams come from a second asynchronous query, so the teams text may fill in later
            // than the other fields.
            userReference?.let { userRef: DocumentReference ->
                UserManager.getPersonalTeams(userRef) { userGroups: List<UserGroup>? ->
                    textTeams.text = if (!userGroups.isNullOrEmpty()) {
                        // Every group's name must be non-null. For groups named "Ops" and "Field",
                        // the text becomes "Ops, Field" (the default separator is ", ").
                        userGroups.joinToString { it.name!! }
                    } else {
                        "No Teams"
                    }
                }
            }

            //  ===============
            //  Offline Status:
            //  ===============
            val viewOffline: View = root.findViewById(R.id.profile_layout_offline)

            // The offline toggle is shown only on the signed-in user's own profile.
            if (isCurrentUser) {
                viewOffline.visibility = View.VISIBLE
                textOfflineIcon = viewOffline.findViewById(R.id.profile_offline_icon)

                val textOnlineToggle: TextView = viewOffline.findViewById(R.id.profile_online_toggle)

                // The tag mirrors the state the label offers to leave. For example, isOffline =
                // true gives "Go Online" with tag "offline", and a click then calls
                // setOfflineMode(false).
                if (isOffline) {
                    textOfflineIcon?.background = ContextCompat.getDrawable(textOnlineToggle.context, R.drawable.round_black)
                    textOnlineToggle.text = "Go Online"
                    textOnlineToggle.tag = "offline"
                } else {
                    textOfflineIcon?.background = ContextCompat.getDrawable(textOnlineToggle.context, R.drawable.round_green)
                    textOnlineToggle.text = "Go Offline"
                    textOnlineToggle.tag = "online"
                }

                // The success listeners in setOfflineMode rewrite this tag. Repeated clicks
                // therefore alternate between the two modes, but only after each write succeeds.
                textOnlineToggle.setOnClickListener {
                    when (textOnlineToggle.tag) {
                        "online" -> setOfflineMode(true)
                        "offline" -> setOfflineMode(false)
                    }
                }

                // Kept so setOfflineMode can relabel the toggle after Firestore confirms the
                // write.
                textOfflineMode = textOnlineToggle

            } else {
                viewOffline.visibility = View.GONE
            }

            //  ================
            //  Emergency Info:
            //  ================
            root.findViewById<TextView>(R.id.profile_emergency_text_name).text = user?.emergencyName ?: "None Specified"
            // A null user or an empty field shows "None Specified", as does the name on the line
            // above.
            root.findViewById<TextView>(R.id.profile_emergency_text_number).text = user?.emergencyPhone ?: "None Specified"

            //  ================
            //  Buttons:
            //  ================
            if (isCurrentUser) {
                (activity as MainActivity).supportActionBar?.title = "My Profile"
                // On the user's own profile, the chat, call and video buttons are hidden and the
                // action bar title becomes "My Profile".
                root.findViewById<LinearLayout>(R.id.profile_layout_buttons).visibility = View.GONE
            } else {
                val buttonChat: ImageButton = root.findViewById(R.id.profile_button_chat)
                buttonChat.setOnClickListener {
                    // The listeners are attached inside the load callback and use `user!!`, so
                    // they depend on the loaded user being non-null.
                    openOneOnOneChat(user!!)

                }

                val buttonCall: ImageButton = root.findViewById(R.id.profile_button_call)
                buttonCall.setOnClickListener {
                    startVoipCall(buttonCall.context, user!!)
                }

                val buttonVideo: ImageButton = root.findViewById(R.id.profile_button_video)
                buttonVideo.setOnClickListener {
                    startVideoCall(buttonVideo.context, user!!)
                }
            }

            //  ================
            //  COVID Status:
            //  ================
            AppManager.isCurrentCompanyTrackingVaccines(requireContext()) {

                // Only Show COVID Info to Owner (user) or Admin:
                if (AppManager.isAdmin() || isCurrentUser) {

                    // The section is made visible before the null-user check, so a null user
                    // leaves it showing its layout defaults.
                    val viewCovid: LinearLayout = root.findViewById(R.id.profile_layout_covid)
                    viewCovid.visibility = View.VISIBLE

                    if (user == null) return@isCurrentCompanyTrackingVaccines

                    // A null initialComplete leaves the initial checkbox unchecked. The follow-up
                    // checkbox is only ever set to checked and never cleared here.
                    user.getCovidStatus { initialComplete: Boolean?, initialDate: Date?, followupComplete: Boolean?, followupDate: Date? ->

                        val initialCheckbox: CheckBox = root.findViewById(R.id.profile_covid_initial_checkbox)
                        initialCheckbox.isChecked = initialComplete ?: false

                        // Initial Vaccine Completed:
                        if (initialComplete == true) {
                            // The initial and follow-up rows appear only when the initial dose is
                            // complete. For example, initialComplete = false keeps both rows in
                            // their layout visibility, though their dates are still filled in
                            // below.
                            root.findViewById<LinearLayout>(R.id.profile_layout_covid_initial).visibility = View.VISIBLE
                            root.findViewById<LinearLayout>(R.id.profile_layout_covid_followup).visibility = View.VISIBLE
                        }

                        if (initialDate != null) {
                            val initialDateText: TextView = root.findViewById(R.id.profile_covid_initial_date_text)
                            // The dates are written whenever they are non-null, independent of
                            // whether their rows are visible.
                            initialDateText.text = initialDate.toSimpleDateString()
                        }

                        // Follow Up Vaccines Complete:
                        if (followupComplete == true) {

                            val followupCheckbox: CheckBox = root.findViewById(R.id.profile_covid_followup_checkbox)
                            followupCheckbox.isChecked = true
                        }

                        if (followupDate != null) {
                            val followupDateText: TextView = root.findViewById(R.id.profile_covid_followup_date_text)
                            followupDateText.text = followupDate.toSimpleDateString()
                        }
                    }
                }
            }
        }

        return root
    }

    /**
     * Paints green by default and black when the loaded user is offline. For the signed-in user's
     * own profile, yellow overrides both while waiting for check-in, so an offline user who is
     * waiting shows yellow. Requires viewAvatarOffline to be assigned and the fragment to be
     * attached, since requireContext throws otherwise.
     */
    fun refreshProfileStatusIndicator() {
        // Set Offline/Online state:
        val isOffline: Boolean = user?.isOffline ?: false
        viewAvatarOffline.background = if (isOffline) {
            ContextCompat.getDrawable(requireContext(), R.drawable.round_black)
        } else {
            ContextCompat.getDrawable(requireContext(), R.drawable.round_green)
        }

        // Set Waiting for Check-In state:
        if (isCurrentUser && AppManager.isWaitingForCheckIn()) {
            viewAvatarOffline.background = ContextCompat.getDrawable(requireContext(), R.drawable.round_yellow)
        }
    }

    /**
     * Writes isOffline on the signed-in user's document. The label, icon and avatar change only
     * after Firestore confirms the write, so the UI never shows a state that failed to save. The
     * listeners take the view's context, as the screen may have been left by then.
     */
    private fun setOfflineMode(enterOfflineMode: Boolean) {
        if (enterOfflineMode) {
            showLoading("Entering Offline Mode")
            AppManager.currentUserRef?.update("isOffline", true)
                    ?.addOnSuccessListener {
                        hideLoading()
                        textOfflineMode?.text = "Go Online"
                        textOfflineIcon?.background = ContextCompat.getDrawable(viewAvatarOffline.context, R.drawable.round_black)
                        textOfflineMode?.tag = "offline"
                        viewAvatarOffline.background = ContextCompat.getDrawable(viewAvatarOffline.context, R.drawable.round_black)
                        // Drops the cached current-user data once the write succeeds. The `user`
                        // field itself is not changed here.
                        UserManager.removeCurrentUserDataFromCache()
                    }
                    ?.addOnFailureListener { ex: Exception ->
                        hideLoading()
                        Log.e(TAG, "Failed to enter Offline Mode", ex)
                        DialogHelper.showError(context,
                                "Failed to enter Offline Mode, please check your Internet connection and try again.")
                    }
        } else {
            showLoading("Exiting Offline Mode")
            AppManager.currentUserRef?.update("isOffline", false)
                    ?.addOnSuccessListener {
                        hideLoading()
                        textOfflineMode?.text = "Go Offline"
                        textOfflineIcon?.background = ContextCompat.getDrawable(viewAvatarOffline.context, R.drawable.round_green)
                        textOfflineMode?.tag = "online"
                        viewAvatarOffline.background = ContextCompat.getDrawable(viewAvatarOffline.context, R.drawable.round_green)
                        // This mirrors refreshProfileStatusIndicator: yellow for
                        // waiting-for-check-in replaces green. The going-offline branch has no
                        // such check, so black stays.
                        if (AppManager.isWaitingForCheckIn()) { viewAvatarOffline.background = ContextCompat.getDrawable(viewAvatarOffline.context, R.drawable.round_yellow) }
                        UserManager.removeCurrentUserDataFromCache()
                    }
                    ?.addOnFailureListener { ex: Exception ->
                        hideLoading()
                        Log.e(TAG, "Failed to exit Offline Mode", ex)
                        DialogHelper.showError(context,
                                "Failed to exit Offline Mode, please check your Internet connection and try again.")
                    }
        }
    }

    /**
     * Finds an existing conversation between this profile's user and the signed-in user, or
     * creates one, then opens the chat screen with its document id and both users.
     */
    private fun openOneOnOneChat(user: User) {
        showLoading()
        AppManager.getCurrentUser { currentUser: User? ->
            if (currentUser == null) {
                hideLoading()
                DialogHelper.showError(context, "Failed to open chat, please login and try again.")
                return@getCurrentUser
            }
            // The profile's user comes first and the signed-in user second. The same list is
            // passed to the chat lookup and later copied into the Users list for navigation.
            val chatUsers: List<User> = listOf<User>(user, currentUser)
            ChatManager.findConversationFallbackCreateNew(chatUsers, null) { messageLog: MessageLog?, error: String? ->
                hideLoading()
                if (messageLog == null) {
                    // A null messageLog counts as failure. The manager's error text is shown, or a
                    // generic message when there is none.
                    DialogHelper.showError(context, error ?: "Failed to create new chat group.")
                    return@findConversationFallbackCreateNew
                }
                val usersList = Users()
                usersList.addAll(chatUsers)
                // The conversation must carry a document reference, because its id is the
                // navigation argument for the chat screen.
                val documentId: String = messageLog.documentReference?.id!!
                val action = MobileNavigationDirections.actionMainOpenChat(documentId, null, usersList)
                // The lookup may finish after the user has left this screen, and findNavController
                // needs an attached fragment.
                if (isAdded) findNavController().navigate(action)
            }
        }
    }

    //  Options Menu:
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // The edit menu is inflated only on the signed-in user's own profile. Clearing the menu
        // first leaves only this menu's items; on other profiles the existing menu is left
        // untouched.
        if (userReference == AppManager.currentUserRef) {
            menu.clear()
            super.onCreateOptionsMenu(menu, inflater)
            inflater.inflate(R.menu.profile_current_user_menu, menu)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The edit item navigates here, but the item is then still passed to NavigationUI below.
        if (item.itemId == R.id.profile_menu_edit && user != null) {
            val action = ProfileFragmentDirections.actionProfileOpenEditPage(user!!)
            findNavController().navigate(action)
        }
        // Returns true when NavigationUI finds a destination matching the item's id; otherwise the
        // superclass decides.
        return requireView().findNavController().let { navController: NavController ->
            NavigationUI.onNavDestinationSelected(item, navController)
        } || super.onOptionsItemSelected(item)
    }
}
