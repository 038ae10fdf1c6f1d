/*
 * Runs the main screen: a navigation host with bottom tabs and a side drawer, banners for pending
 * roll calls and critical events, and a button that reopens an active call. Each onResume
 * registers local broadcast receivers and three Firestore snapshot listeners, and onPause
 * unregisters and removes them again, so each resume/pause pair stays balanced. Listener callbacks
 * publish fresh lists to ChatManager and NotificationsManager, rebroadcast local update intents
 * and refresh badges. The notification count is stored in notificationIconCount and drawn through
 * invalidateOptionsMenu and onPrepareOptionsMenu. Roll-call snapshots go through
 * handleRequiredCheckInsForBannerUI, which stores the lists that the banner tap handlers later
 * read.
 */
package com.elronix.crisis

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.net.ConnectivityManager
import android.os.Bundle
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.NavController
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.NavigationUI
import androidx.navigation.ui.onNavDestinationSelected
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController
import com.google.android.material.badge.BadgeDrawable
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.firestore.ktx.toObject
import com.google.firebase.ktx.Firebase
import com.elronix.crisis.managers.AppManager
import com.elronix.crisis.managers.ChatManager
import com.elronix.crisis.managers.NotificationsManager
import com.elronix.crisis.managers.RollCallManager
import com.elronix.crisis.managers.UpdateManager
import com.elronix.crisis.models.EmergencyPlan
import com.elronix.crisis.models.MessageLog
import com.elronix.crisis.models.NotificationHistory
import com.elronix.crisis.models.RollCall
import com.elronix.crisis.models.displayName
import com.elronix.crisis.models.fullName
import com.elronix.crisis.ui.agora.AgoraActivity
import com.elronix.crisis.ui.views.CheckInDialog
import com.elronix.crisis.ui.views.CheckInDialogListener
import com.elronix.crisis.utils.CustomBadgeDrawable
import com.elronix.crisis.utils.DialogHelper
import com.elronix.crisis.utils.PreferencesHelper
import java.util.Date

/**
 * Intents carrying a NOTIFICATION_NAV extra are routed to a chat or a profile, both when the
 * activity resumes and when a new intent reaches the running instance.
 */
class MainActivity : BaseActivity() {
    private lateinit var navController: NavController
    private lateinit var bottomNavView: BottomNavigationView
    private lateinit var drawerRoot: DrawerLayout
    private lateinit var navDrawer: NavigationView
    private lateinit var bannerRollcall: TextView
    private lateinit var bannerCritical: TextView
    private lateinit var bannerChecklist: TextView
    private lateinit var btnReturnToCall: ImageButton
    /**
     * Created once in onCreate for the messages tab item and reused; setMessageTabBadgeCount only
     * toggles its number and visibility.
     */
    private lateinit var messagesBadge: BadgeDrawable
    /**
     * These two lists are assigned only when the waiting list holds entries of that type, and they
     * are not cleared when it empties. A stale list is never reachable, though, because its banner
     * is hidden at the same moment.
     */
    private var activeRollCalls: List<RollCall>? = null
    private var activeCriticalEvents: List<RollCall>? = null

    // subscriptions
    private var messageLogSubscription: ListenerRegistration? = null
    /**
     * Holds the roll-call snapshot listener so that onPause can remove it.
     */
    internal var rollCallSubscription: ListenerRegistration? = null
    private var notificationHistorySubscription: ListenerRegistration? = null

    private var activeChecklists: List<EmergencyPlan>? = null

    /**
     * Unread notification count kept as text. The notifications listener writes it and
     * onPrepareOptionsMenu draws it on the toolbar icon. It starts at "0" until the first snapshot
     * arrives.
     */
    internal var notificationIconCount: String = "0"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        bottomNavView = findViewById(R.id.nav_bottom_view)
        // The badge is keyed by the messages menu item id, so it sits on that tab of the bottom
        // bar.
        messagesBadge = bottomNavView.getOrCreateBadge(R.id.navigation_messages)

        bannerCritical = findViewById(R.id.main_banner_critical)
        // All banners start hidden. The roll-call listener shows them only once it finds check-ins
        // waiting for this user.
        bannerCritical.visibility = View.GONE
        bannerCritical.setOnClickListener { criticalEventTappedAction() }

        bannerRollcall = findViewById(R.id.main_banner_rollcall)
        bannerRollcall.visibility = View.GONE
        bannerRollcall.setOnClickListener { rollCallTappedAction() }

        bannerChecklist = findViewById(R.id.main_banner_checklist)
        bannerChecklist.visibility = View.GONE
        bannerChecklist.setOnClickListener {
            // NOTHING FOR NOW
        }

        btnReturnToCall = findViewById(R.id.main_btn_return_to_call)
        btnReturnToCall.setOnClickListener {
            returnToActiveAgoraCall()
        }

        navController = findNavController(R.id.nav_host_fragment)
        // The bottom bar shows only on the three tab destinations. Every other destination, such
        // as chat, profile or settings, hides it.
        navController.addOnDestinationChangedListener { _, destination, _ ->
            when (destination.id) {
                R.id.navigation_dashboard -> {
                    bottomNavView.visibility = View.VISIBLE
                }

                R.id.navigation_messages -> {
                    bottomNavView.visibility = View.VISIBLE
                }

                R.id.navigation_contacts_pager -> {
                    bottomNavView.visibility = View.VISIBLE
                }

                else -> {
                    bottomNavView.visibility = View.GONE
                }
            }
        }

        drawerRoot = findViewById(R.id.drawer_root_layout)
        // Passing drawerRoot as the openable layout makes top-level destinations show the drawer
        // toggle instead of an up arrow. The fallback returns false, so an up press the controller
        // can't handle is reported as not handled.
        val appBarConfiguration = AppBarConfiguration.Builder(
            navController.graph
        ).setOpenableLayout(drawerRoot).setFallbackOnNavigateUpListener {
            false
        }.build()
        setupActionBarWithNavController(navController, appBarConfiguration)
        // Tapping a bottom tab navigates navController to the destination whose id matches the
        // menu item.
        bottomNavView.setupWithNavController(navController)

        navDrawer = findViewById(R.id.nav_drawer_view)
        // The listener returns true for every item, so any selection is consumed. The drawer
        // closes after each selection, even for items with no branch.
        navDrawer.setNavigationItemSelectedListener { menuItem ->
            when (menuItem.itemId) {
                R.id.nav_drawer_logout -> {
                    AppManager.logoutAndReturnToLogin(this)
                }

                R.id.nav_drawer_profile -> {
                    // The profile opens only when a current user reference exists, and its
                    // document path is passed as the navigation argument.
                    AppManager.currentUserRef?.let {
                        val directions = MobileNavigationDirections.actionMainOpenProfile(it.path)
                        navController.navigate(directions)
                    }
                }

                R.id.nav_drawer_settings -> {
                    val directions = MobileNavigationDirections.actionMainOpenSettings()
                    navController.navigate(directions)
                }

                else -> {

                }
            }

            // Close the drawer after an item is selected.
            drawerRoot.closeDrawers()
            true
        }

        val versionItem = navDrawer.menu.findItem(R.id.nav_drawer_version_text)
        versionItem.title = "Version: " + "1.11.1"

        // The header keeps its menu-defined title until the callback supplies a non-null user,
        // then shows that user's full name.
        AppManager.getCurrentUser {
            if (it != null) {
                navDrawer.menu.findItem(R.id.nav_drawer_header_text).title = it.fullName
            }
        }
    }

    private fun refreshDrawerUserInfo() {

    }

    /**
     * Fills the drawer's Wi-Fi and cellular rows from the networks the system lists. Each
     * connected flag is ORed across every network of that type, so one connected network is
     * enough. For example, two Wi-Fi networks with only one connected still give "Connected".
     */
    private fun refreshConnectionStatus() {
        val connectivityManager =
            getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        var isWifiConnected = false
        var isCellularConnected = false
        for (network in connectivityManager.allNetworks) {
            val networkInfo = connectivityManager.getNetworkInfo(network)
            if (networkInfo.type == ConnectivityManager.TYPE_WIFI) {
                isWifiConnected = isWifiConnected or networkInfo.isConnected
            }
            if (networkInfo.type == ConnectivityManager.TYPE_MOBILE) {
                isCellularConnected = isCellularConnected or networkInfo.isConnected
            }
        }

        val cellularStateItem = navDrawer.menu.findItem(R.id.nav_drawer_cellular)
        // A connected link gets a plain String, and a lost link gets a SpannableString tinted with
        // textDisabled across its whole length (0 to length). The item title accepts either
        // because it takes a CharSequence.
        val cellularState = if (isCellularConnected) {
            "Connected"
        } else {
            SpannableString("Not Connected").apply {
                setSpan(
                    ForegroundColorSpan(ContextCompat.getColor(this@MainActivity, R.color.textDisabled)),
                    0,
                    length,
                    0
                )
            }
        }
        cellularStateItem.title = cellularState

        val wifiStateItem = navDrawer.menu.findItem(R.id.nav_drawer_wifi)
        val wifiState = if (isWifiConnected) {
            "Connected"
        } else {
            SpannableString("Not Connected").apply {
                setSpan(
                    ForegroundColorSpan(ContextCompat.getColor(this@MainActivity, R.color.textDisabled)),
                    0,
                    length,
                    0
                )
            }
        }
        wifiStateItem.title = wifiState
    }

    override fun onResume() {
        super.onResume()
        Log.e("TEST", "onResume()")
        // In this class the connection rows are refreshed only here, so they reflect the state at
        // the last resume.
        refreshConnectionStatus()
        // Re-subscribes on every resume. onPause removes these same receivers and listeners, so
        // they never stack up across pause/resume cycles.
        subscribeToFirebaseAndBroadcastReceivers()

        // A non-null agoraManager is taken to mean a call is in progress. The return button
        // appears, and the call screen reopens at once unless the user has chosen background mode.
        if (AppManager.agoraManager != null) {
            btnReturnToCall.visibility = View.VISIBLE
            if (!AppManager.hasUserExplicitlyEnteredBackgroundMode) {
                returnToActiveAgoraCall()
            }
        } else {
            btnReturnToCall.visibility = View.INVISIBLE
        }

        //  Handle any intents that launched the app from a notification:
        intent?.let { intent ->
            intent.getStringExtra("NOTIFICATION_NAV")?.let { navAction ->
                AppManager.isSkipInAppUpdateCheck = true
                // Any notification navigation sets isSkipInAppUpdateCheck, so the update check at
                // the end of this method is skipped for this resume.
                when (navAction) {
                    "Chat" -> {
                        Log.e("TEST", "NOTIFICATION - NAV CHAT!")
                        // The chat opens only when a message log id is present. The id is removed
                        // afterwards so the same intent can't reopen that chat on a later resume.
                        intent.getStringExtra("NOTIFICATION_MESSAGE_LOG_ID").let { messageLogId ->
                            messageLogId?.let {
                                val action = MobileNavigationDirections.actionMainOpenChat(
                                    messageLogId = it,
                                    title = "",
                                    usersList = null,
                                )
                                navController.navigate(action)
                                intent.removeExtra("NOTIFICATION_MESSAGE_LOG_ID")
                            }
                        }
                    }

                    "Profile" -> {
                        // The profile is opened asynchronously, once getCurrentUser calls back.
                        AppManager.getCurrentUser { user ->
                            // With no user loaded there is no profile to open.
                            if (user?.reference == null) return@getCurrentUser
                            val action = MobileNavigationDirections.actionMainOpenProfile(user?.reference?.path.toString())
                            navController.navigate(action)
                        }
                    }

                    else -> {
                        Log.e(this.localClassName, "Unknown Notification Nav Action")
                    }
                }
                // Clearing the nav extra makes each notification intent act once, even though the
                // activity keeps the same intent across resumes.
                intent.removeExtra("NOTIFICATION_NAV")
            }
        }

        // The skip flag is used up here. For example, a resume from a notification sets it to
        // true, skips the check and resets it, so the next ordinary resume runs
        // UpdateManager.checkForNewUpdate again.
        if (AppManager.isSkipInAppUpdateCheck) {
            AppManager.isSkipInAppUpdateCheck = false
        } else {
            UpdateManager.checkForNewUpdate(this)
        }
    }

    /**
     * Only starts AgoraActivity. Whether a call is actually active is decided by the callers.
     */
    private fun returnToActiveAgoraCall() {
        //  Open the Agora call screen:
        val intent = Intent(this, AgoraActivity::class.java)
        startActivity(intent)
    }

    private fun subscribeToFirebaseAndBroadcastReceivers() {
        // LOADING_SHOW and LOADING_HIDE both go to the same receiver, which branches on the intent
        // action.
        LocalBroadcastManager.getInstance(this).registerReceiver(loadingBroadcastReceiver, IntentFilter("LOADING_SHOW"))
        LocalBroadcastManager.getInstance(this).registerReceiver(loadingBroadcastReceiver, IntentFilter("LOADING_HIDE"))
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(currentUserProfileUpdatedBroadcastReceiver, IntentFilter("CURRENT_USER_PROFILE_UPDATED"))
        LocalBroadcastManager.getInstance(this).registerReceiver(bannerUpdateBroadcastReceiver, IntentFilter("UPDATE_BANNER"))

        // register firebase listeners
        subscribeToMyMessageLogs()
        subscribeToMyNotifications()
        subscribeToActiveRollCalls()
    }

    /**
     * Removing the three Firestore listeners stops snapshot callbacks from touching this
     * activity's views while it is not in the foreground. The time of leaving is then saved
     * through PreferencesHelper.
     */
    override fun onPause() {
        super.onPause()

        LocalBroadcastManager.getInstance(this).unregisterReceiver(loadingBroadcastReceiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(bannerUpdateBroadcastReceiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(currentUserProfileUpdatedBroadcastReceiver)

        messageLogSubscription?.remove()
        notificationHistorySubscription?.remove()
        rollCallSubscription?.remove()

        PreferencesHelper(this).setAppLastClosedTime(Date())
    }

    override fun onSupportNavigateUp(): Boolean {
        // With the drawer passed in, NavigationUI.navigateUp opens the drawer at top-level
        // destinations and pops the back stack elsewhere. Only when it does neither does the
        // default handling run.
        val navigated = NavigationUI.navigateUp(navController, drawerRoot)
        return navigated || super.onSupportNavigateUp()
    }

    override fun onBackPressed() {
        // Back first closes an open start drawer, and only a second press leaves the screen.
        if (drawerRoot.isDrawerOpen(Gravity.START)) {
            drawerRoot.closeDrawer(Gravity.START)
        } else {
            super.onBackPressed()
        }
    }

    private fun subscribeToMyMessageLogs() {
        // Without a current user reference no listener is created, and messageLogSubscription
        // keeps its previous value.
        AppManager.currentUserRef?.let { currentUserRef ->
            val query: Query = AppManager.messageLogRef.whereArrayContains("messageUsers", currentUserRef)
            // Each snapshot rebuilds the whole list. On error it returns before touching the
            // datasource, so the previous list and badge stay as they were.
            messageLogSubscription = query.addSnapshotListener { snapshot, e ->
                if (e != null) {
                    Log.e(this.localClassName, "Failed to register MessageLog snapshot listener!")
                    return@addSnapshotListener
                }

                val newList = mutableListOf<MessageLog>()
                snapshot?.let {
                    for (doc in snapshot) {
                        val messageLog = doc.toObject<MessageLog>()
                        newList.add(messageLog)
                    }

                    // Sorts newest latestTimestamp first. A null snapshot leaves the list empty,
                    // which is still published and clears the badge.
                    if (newList.size > 1) {
                        newList.sortByDescending { it.latestTimestamp }
                    }
                }

                ChatManager.messageLogsDatasource = newList
                // Other screens react to this broadcast by reading
                // ChatManager.messageLogsDatasource, which is why the datasource is assigned
                // first.
                LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("MESSAGE_LOGS_UPDATED"))

                // Update unread count:
                var unreadMessageCount = 0
                for (messageLog in newList) {
                    // A log counts as unread when usersRead is null or lacks the current user. For
                    // example, of three logs where one has the user in usersRead, one has null and
                    // one omits the user, two are unread.
                    if (messageLog.usersRead?.contains(currentUserRef) != true) {
                        unreadMessageCount += 1
                    }
                }

                setMessageTabBadgeCount(unreadMessageCount)
            }
        }
    }

    private fun subscribeToMyNotifications() {
        AppManager.currentUserRef?.let { currentUserRef ->
            val query: Query = Firebase.firestore.collection("notificationHistory")
                .whereArrayContains("users", currentUserRef)
                .orderBy("date", Query.Direction.DESCENDING)
            notificationHistorySubscription = query.addSnapshotListener { snapshot, e ->
                if (e != null) {
                    Log.e(this.localClassName, "Failed to register Notification History snapshot listener!")
                    return@addSnapshotListener
                }

                Log.e("TEST", "NOTIFICATION HISTORY CHANGED!!!")

                val newList = mutableListOf<NotificationHistory>()
                snapshot?.let {
                    for (doc in snapshot) {
                        val notification = doc.toObject<NotificationHistory>()
                        newList.add(notification)

                        Log.e("TEST", "Notification Item: " + notification.message)
                    }
                }

                // The datasource is set before the broadcast, so receivers read the new list.
                NotificationsManager.setNotificationHistoryDatasource(newList)
                LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("MY_NOTIFICATIONS_UPDATED"))

                // Update unread count:
                var unreadNotificationCount = 0
                for (notification in newList) {
                    // A notification counts as unread when readUsers is null or does not contain
                    // the current user.
                    if (notification.readUsers?.contains(currentUserRef) != true) {
                        unreadNotificationCount += 1
                    }
                }

                Log.e("TEST", "Notification Count = " + unreadNotificationCount)

                // The count is stored as text, and invalidateOptionsMenu makes the system call
                // onPrepareOptionsMenu, which redraws the icon badge.
                notificationIconCount = unreadNotificationCount.toString()
                invalidateOptionsMenu()
            }
        }
    }

    private fun subscribeToActiveRollCalls() {
        // The query is built only after getCompanyId calls back, so rollCallSubscription stays
        // unset until then.
        AppManager.getCompanyId { companyId ->
            val query: Query = AppManager.databaseRef.collection("rollCalls")
                .whereEqualTo("companyID", companyId)
                .orderBy("dateActivated")
            rollCallSubscription = query.addSnapshotListener { snapshot, e ->
                if (e != null) {
                    Log.e(this.localClassName, "Failed to register Roll Call snapshot listener!")
                    return@addSnapshotListener
                }

                Log.e("TEST", "ROLL CALL LIST CHANGED!!!")

                val newList = mutableListOf<RollCall>()
                snapshot?.let {
                    for (doc in snapshot) {
                        val entry = doc.toObject<RollCall>()
                        newList.add(entry)
                        Log.e("TEST", "RollCall Item: " + entry.name
                                + ", isActive = " + entry.isRCActive)
                    }
                }

                val activeRollCalls = newList.filter { it.isRCActive }
                // Of the active entries, only those that
                // RollCallManager.filterForWaitingForMyCheckIn returns reach the banners.
                val waitingRollCalls = RollCallManager.filterForWaitingForMyCheckIn(activeRollCalls)

                handleRequiredCheckInsForBannerUI(waitingRollCalls)
            }
        }
    }

    /**
     * A null list leaves the banners, the stored lists and waitingForCheckIn unchanged. Entries
     * are split by exact type text, and any other type is ignored. For example, [Roll Call A,
     * Critical Event Alert B, Roll Call C] shows "Critical Event: B" and "Roll Call: A" and stores
     * [A, C] as activeRollCalls.
     */
    internal fun handleRequiredCheckInsForBannerUI(waitingRollCalls: List<RollCall>?) {
        waitingRollCalls?.let {
            val criticalAlerts = waitingRollCalls.filter {
                it.type == "Critical Event Alert"
            }

            val rollCalls = waitingRollCalls.filter {
                it.type == "Roll Call"
            }

            Log.e("TEST", "critical count = " + criticalAlerts.size
                    + ", rollcall count = " + rollCalls.size
                    + ", total = " + waitingRollCalls.size)

            // Update Critical Event Banner:
            if (criticalAlerts.isNotEmpty()) {
                activeCriticalEvents = criticalAlerts
                bannerCritical.text = "Critical Event: " +
                        criticalAlerts.first().displayName
                bannerCritical.visibility = View.VISIBLE
            } else {
                bannerCritical.visibility = View.GONE
            }

            // Update Roll Call Banner:
            if (rollCalls.isNotEmpty()) {
                activeRollCalls = rollCalls
                val rollCall = rollCalls.first()
                bannerRollcall.text = "Roll Call: " + rollCall.displayName

                bannerRollcall.visibility = View.VISIBLE
                // CHECK_IN_STATUS_CHANGED is sent in both branches, so listeners learn of a
                // check-in being cleared as well as one being required.
                AppManager.waitingForCheckIn = true
                LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("CHECK_IN_STATUS_CHANGED"))
            } else {
                bannerRollcall.visibility = View.GONE
                AppManager.waitingForCheckIn = false
                LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("CHECK_IN_STATUS_CHANGED"))
            }
        }
    }

    // EVENTS
    internal fun setMessageTabBadgeCount(number: Int?) {
        // Null and zero both hide the badge. clearNumber keeps an old count from reappearing the
        // next time the badge is shown.
        if (number != null && number != 0) {
            messagesBadge.number = number
            messagesBadge.isVisible = true
        } else {
            messagesBadge.isVisible = false
            messagesBadge.clearNumber()
        }
    }

    /**
     * Opens the check-in dialog for the first waiting roll call. Any exception is logged and shown
     * in an error dialog instead of being rethrown.
     */
    private fun rollCallTappedAction() {
        try {
            activeRollCalls?.let {
                val rollCall = it.first()
                CheckInDialog.newInstance(rollCall, checkInDialogListener)
                    .show(supportFragmentManager, "CheckInDialog")
            }
        } catch (e: Exception) {
            Log.e(this.localClassName, "rollCallTappedAction() Crash:", e)
            DialogHelper.showError(this, e.message ?: "Unknown error encountered!")
        }
    }

    /**
     * Finds the chat for the first critical event: a users/<key> reference is built for each key
     * of the event's users map, and the lookup is made by those users, the event type and the
     * event name.
     */
    private fun criticalEventTappedAction() {
        try {
            activeCriticalEvents?.let {
                val criticalEvent = it.first()

                val users = mutableListOf<DocumentReference>()
                criticalEvent.users?.let { usersMap ->
                    for (entry in usersMap) {
                        val userId = entry.key
                        users.add(Firebase.firestore.collection("users").document(userId))
                    }
                }

                ChatManager.findMessageLog(
                    users,
                    criticalEvent.type.toString(),
                    criticalEvent.name.toString()
                ) { messageLog, error ->
                    if (error != null || messageLog == null) {
                        // Both a lookup error and a missing log lead to the same message.
                        DialogHelper.showError(this, "Can't find the Critical Event Alert conversation.")
                    } else {
                        val messageLogId = messageLog.documentReference!!.id
                        // The chat opens with the event name as its title.
                        val action = MobileNavigationDirections.actionMainOpenChat(
                            messageLogId = messageLogId,
                            title = criticalEvent.name,
                            usersList = null,
                        )
                        navController.navigate(action)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(this.localClassName, "criticalEventTappedAction() Crash:", e)
            DialogHelper.showError(this, e.message ?: "Unknown error encountered!")
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Returning true makes the inflated hub_menu show in the toolbar.
        menuInflater.inflate(R.menu.hub_menu, menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // Runs after each invalidateOptionsMenu, so the icon always shows the latest
        // notificationIconCount.
        applyNotificationBadgeCount(menu, notificationIconCount)
        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * The notifications icon is expected to be a LayerDrawable with an ic_notification_count
     * layer. An existing CustomBadgeDrawable in that layer is reused, or a new one is made. When
     * the icon is not a LayerDrawable, the safe calls leave the menu unchanged. Exceptions are
     * only logged.
     */
    private fun applyNotificationBadgeCount(menu: Menu?, count: String) {
        try {
            Log.e("TEST", "setNotificationCount = " + count)

            val menuItem: MenuItem? = menu?.findItem(R.id.menu_notifications)
            val menuItemIcon: LayerDrawable? = menuItem?.icon as? LayerDrawable
            val actionIconDrawable: Drawable? = menuItemIcon?.findDrawableByLayerId(R.id.ic_notification_count)
            val actionIcon: CustomBadgeDrawable = (actionIconDrawable as? CustomBadgeDrawable) ?: CustomBadgeDrawable(this)

            // Set your new, clear, shiny, sparkling count
            actionIcon.setCount(count)
            // mutate gives this icon its own drawable state, so swapping the layer does not change
            // other drawables loaded from the same resource.
            menuItemIcon?.mutate()
            menuItemIcon?.setDrawableByLayerId(R.id.ic_notification_count, actionIcon)

        } catch (e: Exception) {
            Log.e(this.localClassName, "Caught Exception: setNotificationBadgeCount()", e)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The notifications item navigates explicitly here. The item is then also offered to
        // onNavDestinationSelected, and the default handling runs when that does not match.
        if (item.itemId == R.id.menu_notifications) {
            val directions = MobileNavigationDirections.actionMainOpenNotifications()
            navController.navigate(directions)
        }

        return item.onNavDestinationSelected(navController) || super.onOptionsItemSelected(item)
    }

    /**
     * Routes notification intents that reach the running instance in the same way as onResume,
     * using the intent passed in. The skip flag it sets is used up by the onResume that the system
     * calls afterwards.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        Log.e("TEST", "HANDLE NOTIFICATION OPEN ACTIONS!!!")

        intent?.let {
            it.getStringExtra("NOTIFICATION_NAV")?.let { navAction ->
                AppManager.isSkipInAppUpdateCheck = true
                when (navAction) {
                    "Chat" -> {
                        Log.e("TEST", "NOTIFICATION - NAV CHAT!")
                        it.getStringExtra("NOTIFICATION_MESSAGE_LOG_ID").let { messageLogId ->
                            messageLogId?.let {
                                val action = MobileNavigationDirections.actionMainOpenChat(
                                    messageLogId = it,
                                    title = "",
                                    usersList = null,
                                )
                                navController.navigate(action)
                            }
                        }
                    }

                    "Profile" -> {
                        AppManager.getCurrentUser { user ->
                            // With no user loaded there is no profile to open.
                            if (user?.reference == null) return@getCurrentUser
                            val action = MobileNavigationDirections.actionMainOpenProfile(user?.reference?.path.toString())
                            navController.navigate(action)
                        }
                    }

                    else -> {
                        Log.e(this.localClassName, "Unknown Notification Nav Action")
                    }
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Every result is handed to UpdateManager after the default handling.
        UpdateManager.handleOnActivityResult(requestCode, resultCode, data)
    }

    /**
     * Passed to each CheckInDialog. Completion triggers no action in this activity.
     */
    private val checkInDialogListener: CheckInDialogListener = object : CheckInDialogListener {
        override fun onCheckInCompleted() {
            // NOTHING
        }
    }

    private val loadingBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                "LOADING_SHOW" -> {
                    // LOADING_TEXT is optional, so showLoading may receive null.
                    val loadingText = intent?.extras?.getString("LOADING_TEXT")
                    showLoading(loadingText)
                }

                "LOADING_HIDE" -> hideLoading()
            }
        }
    }

    private val bannerUpdateBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
        }
    }

    /**
     * Registered only between onResume and onPause. Each CURRENT_USER_PROFILE_UPDATED broadcast
     * calls refreshDrawerUserInfo.
     */
    private val currentUserProfileUpdatedBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            Log.e("TEST", "currentUserProfileUpdatedBroadcast action!")
            refreshDrawerUserInfo()
        }
    }
}
