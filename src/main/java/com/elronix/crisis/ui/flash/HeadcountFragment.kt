/*
 * Shows the members of one roll call or critical event alert stored in Firestore, keeps that list
 * live, and lets admins activate, deactivate or edit it. Navigation arguments supply the document
 * path and starting state in onCreateView. onResume attaches a snapshot listener and onPause
 * removes it, so updates only arrive while the screen is resumed. Each snapshot stores the
 * RollCall, refreshes the menu, then looks up every listed user and swaps the results into
 * rollUsers and usersRefs once all lookups have answered. Colour buttons narrow the shown list
 * without refetching, and status changes write to the document before notifying the chat, the
 * banner and push recipients.
 */
package com.elronix.crisis.ui.flash

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.findNavController
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.navigation.ui.NavigationUI
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.ktx.Firebase
import com.elronix.crisis.MainActivity
import com.elronix.crisis.R
import com.elronix.crisis.adapters.UserAdapter
import com.elronix.crisis.managers.AppManager
import com.elronix.crisis.managers.ChatManager
import com.elronix.crisis.managers.NotificationsManager
import com.elronix.crisis.managers.RollCallManager
import com.elronix.crisis.managers.UserManager
import com.elronix.crisis.models.RollCall
import com.elronix.crisis.models.internal.RollcallUser
import com.elronix.crisis.ui.BaseFragment
import com.elronix.crisis.utils.DialogHelper
import java.util.Locale

/**
 * Lives inside the navigation graph: args, the options menu and navigateUp all rely on the hosting
 * NavController and on MainActivity as the activity.
 */
class HeadcountFragment : BaseFragment() {

    val TAG = "HeadcountFragment"

    /**
     * Built from the navigation argument path in onCreateView; onResume dereferences it with !!,
     * so it must be set before the fragment resumes.
     */
    var rollCallRef: DocumentReference? = null
    var title: String? = null
    var type: String? = null
    private var rcDescription: String? = null
    /**
     * Filled in step with rollUsers from the same lookup callbacks, so entry i of each belongs to
     * the same user; the status-change paths copy it before any async work.
     */
    val usersRefs = ArrayList<DocumentReference>()
    val rollUsers = ArrayList<RollcallUser>()
    /**
     * Reused buffer for the filtered view; cleared and refilled on every filter refresh, never
     * replaced.
     */
    private var filteredUsers = ArrayList<RollcallUser>()
    /**
     * Holds the tags of the currently selected colour buttons; a button adds its tag when selected
     * and removes it when deselected, so each tag appears at most once.
     */
    private val filteredColorsList = ArrayList<String>()
    lateinit var viewAdapter: UserAdapter
    lateinit var recyclerView: RecyclerView
    /**
     * Starts from the navigation argument and is overwritten after each successful activate or
     * deactivate write; the menu only falls back to it while no snapshot has arrived.
     */
    var isActive = true
    /**
     * Latest RollCall decoded from the snapshot; when present it decides the menu state and
     * supplies the push notification payload.
     */
    private var activeRollCall: RollCall? = null
    private var rollCallSnapshotListener: ListenerRegistration? = null

    private val args: HeadcountFragmentArgs by navArgs()

    //UI Elements
    private lateinit var menuActivate: MenuItem
    private lateinit var menuDeactivate: MenuItem

    private lateinit var btnGreen : ImageButton
    private lateinit var btnYellow : ImageButton
    private lateinit var btnRed : ImageButton
    private lateinit var btnBlack: ImageButton


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        //Firestore reference for this Roll Call
        rollCallRef = Firebase.firestore.document(args.rollcallRefPath)
        // Title, type and description are read once here; later edits to the document do not
        // refresh these fields.
        title = args.rollcallTitle
        type = args.rollcallType
        rcDescription = args.rcDescription
        isActive = args.isActive

        setHasOptionsMenu(true)
        val root = inflater.inflate(R.layout.fragment_headcount, container, false)

        val editRCDescription = root.findViewById<Button>(R.id.headcount_btn_update_cea)
        // The edit-description button is wired and shown only for an active critical event alert;
        // otherwise its visibility is left as the layout defines it.
        if(type == "Critical Event Alert" && isActive) {
            editRCDescription.setOnClickListener { updateCriticalEventAlert() }
            editRCDescription.visibility = View.VISIBLE
        }

        viewAdapter = UserAdapter()
        // Hidden until the first complete user list is delivered by updateDataAndUI.
        recyclerView = root.findViewById<RecyclerView>(R.id.headcount_recycler).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = viewAdapter
            //Add a Divider to each item
            val dividerItemDecoration = DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
            ContextCompat.getDrawable(context, R.drawable.custom_divider)?.let {
                dividerItemDecoration.setDrawable(it)
            }
            addItemDecoration(dividerItemDecoration)
            //Hide until data is ready
            visibility = View.INVISIBLE
        }

        // The colour filter row is shown only when the type is exactly "Roll Call"; a null or any
        // other type hides it.
        root.findViewById<ConstraintLayout>(R.id.headcount_layout_filter_options).visibility = if (type == null)
            View.GONE else if (type == "Roll Call") View.VISIBLE else View.GONE

        btnGreen = root.findViewById<ImageButton>(R.id.headcount_btn_green)
        // Each tag is the status value that button filters for; refreshFilteredUI compares user
        // statuses against these strings.
        btnGreen.tag = "green"
        btnGreen.setOnClickListener(filterButtonClickListener)
        btnYellow = root.findViewById<ImageButton>(R.id.headcount_btn_yellow)
        btnYellow.tag = "yellow"
        btnYellow.setOnClickListener(filterButtonClickListener)
        btnRed = root.findViewById<ImageButton>(R.id.headcount_btn_red)
        btnRed.tag = "red"
        btnRed.setOnClickListener(filterButtonClickListener)
        btnBlack = root.findViewById<ImageButton>(R.id.headcount_btn_black)
        // The black button uses an empty tag, which refreshFilteredUI treats as matching both an
        // empty status and the status "black".
        btnBlack.tag = ""
        btnBlack.setOnClickListener(filterButtonClickListener)

        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //Show the title in the title label
        val actionBar = (activity as MainActivity).supportActionBar
        actionBar?.title = title
    }

    /**
     * With no colour selected, the adapter gets rollUsers itself rather than a copy. Otherwise,
     * for example with green and red selected, only users whose status is "green" or "red" are
     * copied into filteredUsers and shown, keeping the order of rollUsers.
     */
    private fun refreshFilteredUI() {
        if(filteredColorsList.size == 0){
            //Reset
            viewAdapter.setDataset(rollUsers)
            return
        }
        //Filter and update the list
        filteredUsers.clear()
        for (item in rollUsers){
            // A user is kept when its status equals the tag of any selected colour button; the
            // black button ("") also keeps status "black", as the black count does.
            if(item.status in filteredColorsList || (item.status == "black" && "" in filteredColorsList)) filteredUsers.add(item)
        }
        viewAdapter.setDataset(filteredUsers)
    }

    private val filterButtonClickListener = View.OnClickListener {
        // Selection state lives on the view itself and drives both the button's look and whether
        // its tag is in the list.
        it.isSelected = !it.isSelected
        //Add or remove from list of ids
        if(it.isSelected)
            filteredColorsList.add(it.tag.toString())
        else
            filteredColorsList.remove(it.tag.toString())
        //Filter
        refreshFilteredUI()
    }

    override fun onPause() {
        super.onPause()
        // Stops snapshot delivery while paused; onResume registers a fresh listener, so exactly
        // one listener is active per resumed period.
        rollCallSnapshotListener?.remove()
    }

    override fun onResume() {
        super.onResume()
        // Each resume re-subscribes, and Firestore delivers the current document first, so the
        // list and menu are rebuilt on every return to the screen.
        subscribeToRollCall(rollCallRef!!)
    }

    private fun subscribeToRollCall(docRef: DocumentReference){
        // A listener error is only logged and the callback returns; a missing document or one that
        // fails to decode as RollCall is ignored silently.
        rollCallSnapshotListener = docRef.addSnapshotListener { snapshot, e ->
            if(e != null){
                Log.e(TAG, "Failed to register snapshot listener.")
                return@addSnapshotListener
            }
            snapshot?.let {
                it.toObject(RollCall::class.java)?.let {
                    //Keep it
                    activeRollCall = it
                    //Update menu UI
                    refreshMenuUI()
                    //Check users
                    updateDataAndUI(it.users)
                }
            }
        }
    }

    /**
     * The map is keyed by user id, with each value holding that user's per-roll-call fields such
     * as status. An empty or null map clears the lists and reveals the empty screen at once.
     */
    private fun updateDataAndUI(usersData: HashMap<String, HashMap<String, Any?>>?) {
        //Setup users
        val tempUsersList = ArrayList<RollcallUser>()
        val tempUsersRef = ArrayList<DocumentReference>()
        // Counts answered lookups, including those that return no user, so completion still
        // happens when a user cannot be found.
        var counter = 0
        // With no users nothing is fetched, so the completion below never runs: show the empty list now.
        if (usersData.isNullOrEmpty()) {
            rollUsers.clear()
            usersRefs.clear()
            hideLoading()
            refreshFilteredUI()
            recyclerView.visibility = View.VISIBLE
        }
        // Each key is resolved through UserManager; results collect in local lists so the visible
        // lists change only once, in a single swap.
        usersData?.forEach { entry ->
            Log.e("TEST", "User key = ${entry.key}, status = ${entry.value["status"]}")
            //Get full user info
            UserManager.getUser(entry.key) { user ->
                user?.let {
                    // Relies on type having come from the navigation arguments; a null type would
                    // throw here inside the lookup callback.
                    tempUsersList.add(RollcallUser(it, entry.value, type!!))
                    tempUsersRef.add(it.reference!!)
                }
                //Check if we're done
                if(++counter == usersData.size){
                    rollUsers.clear()
                    rollUsers.addAll(tempUsersList)
                    usersRefs.clear()
                    usersRefs.addAll(tempUsersRef)
                    //Update UI with list
                    hideLoading()
                    // Keeps a selected colour filter applied to the new list.
                    refreshFilteredUI()
                    recyclerView.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * The chat message goes out first, then the push notification, which is sent only if a
     * snapshot has already supplied activeRollCall.
     */
    private fun sendPushNotificationsAndLogToHistory(isActive: Boolean, userRefsCopy: List<DocumentReference>) {
        //Send message to group chat
        sendActivationChangedChatMessage(isActive, userRefsCopy)

        //Send Push Notification now
        activeRollCall?.let {
            RollCallManager.sendRollcallPushNotification(it, userRefsCopy)
        }
    }

    private fun sendActivationChangedChatMessage(isActive: Boolean, usersRefsCopy: List<DocumentReference>) {
        // Only these two types get a chat message; any other type skips it silently.
        if(type == "Roll Call" || type == "Critical Event Alert") {

            // For example "Roll Call" becomes "roll call", giving "This roll call has been
            // activated."
            val flashName = type!!.toLowerCase(Locale.getDefault())
            val activatedText = "This $flashName has been activated."
            val deactivatedText = "This $flashName has been deactivated."
            val text = if (!isActive) deactivatedText else activatedText

            //Find the message log
            ChatManager.findMessageLog(usersRefsCopy, type!!, title!!) { msgLog, exception ->
                //Send the message
                if (msgLog != null && exception == null) {
                    ChatManager.createNewMessage(text, msgLog, false) { docRef, error ->
                        if (error == null)
                            Log.d("HeadcountFragment", "Sent status-changed message to chat!")
                    }
                } else {
                    context?.let { Toast.makeText(it, "Failed to send status message to chat.", Toast.LENGTH_LONG).show() }
                }
            }
        }

    }

    /**
     * The dialog starts from the current description. On confirm, the new text is written to
     * Firestore first; only after that write succeeds are the chat message and the notification
     * resend started, and the two run independently.
     */
    private fun updateCriticalEventAlert() {
        DialogHelper.showTextEditor(requireContext(), title.toString(), "Edit the description below to send out a new push notification.", rcDescription){ descTxt ->
            val usersRefsCopy = ArrayList(usersRefs)

            //Update rcDescription on rollcall
            rollCallRef
                ?.update("rcDescription", descTxt)
                ?.addOnSuccessListener {
                    // The loading indicator is hidden again only in the token callback branches
                    // below, never by the chat message path.
                    showLoading()

                    //Send to group chat as well
                    ChatManager.findMessageLog(usersRefsCopy, type!!, title!!) { msgLog, exception ->
                        //Send the message
                        if (msgLog != null && exception == null) {
                            ChatManager.createNewMessage(descTxt, msgLog, false){ docRef, error ->
                                if(error == null){
                                    Log.d(TAG, "Updated rcDescription message sent to chat!")
                                }
                            }
                        } else
                            context?.let { Toast.makeText(it, "Failed to send updated CEA description to chat.", Toast.LENGTH_LONG).show() }
                    }

                    //Call cloud function to start resending push notifications
                    NotificationsManager.getTokensByUserRefs(usersRefsCopy) { allTokens ->
                        if(allTokens.isNotEmpty()) {
                            // Payload for the "alertUsers" callable: "id" and "reference" both
                            // carry the document id, and "isActive" is this fragment's current
                            // flag.
                            val data = hashMapOf(
                                "name" to title,
                                "users" to allTokens,
                                "id" to rollCallRef?.id,
                                "isActive" to isActive,
                                "reference" to rollCallRef?.id,
                                "collection" to "rollCall",
                                "message" to descTxt,
                                "sound" to "roll_call.caf"
                            )

                            FirebaseFunctions.getInstance()
                                .getHttpsCallable("alertUsers")
                                .call(data)
                                .addOnSuccessListener {
                                    Log.e(
                                        TAG,
                                        "Push Notification: 'alertUsers' Function - onSuccess: Edited CEA - $descTxt")

                                    hideLoading()
                                    DialogHelper.showSimpleDialog(context, "Success", "The alert has been updated and new push notification has been sent out.")
                                }
                                .addOnFailureListener {
                                    hideLoading()
                                    Log.e(
                                        TAG,
                                        "Push Notification: 'alertUsers' Function - onFailure: Edited CEA - $descTxt", it)

                                    context?.let { Toast.makeText(it, "Failed to send updated CEA push notifications.", Toast.LENGTH_LONG).show() }
                                }
                        } else {
                            // No user has a push token, so there is nothing to send.
                            hideLoading()
                            DialogHelper.showSimpleDialog(context, "Success", "The alert has been updated.")
                        }

                    }
                }
                ?.addOnFailureListener {
                    // Shown when the description write fails; no loading indicator was shown on
                    // this path, so none needs hiding.
                    DialogHelper.showError(context, "Failed to update Critical Event Alert. Please check your connection and try again later.\n\n\n${it.message}")
                }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        //Remove all menus
        menu.clear()
        //Inflate the menu
        super.onCreateOptionsMenu(menu, inflater)
        //Admin UI
        if(AppManager.isAdmin()){
            inflater.inflate(R.menu.flash_item_menu_admin, menu)
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        //Refs
        // A non-admin's menu holds neither item, so there is nothing to refresh.
        menuActivate = menu.findItem(R.id.flash_item_menu_activate) ?: return
        menuDeactivate = menu.findItem(R.id.flash_item_menu_deactivate)
        //Default UI Update
        refreshMenuUI()
    }

    /**
     * The snapshot's isRCActive takes precedence over the isActive field; exactly one of activate
     * and deactivate is visible either way.
     */
    private fun refreshMenuUI() {
        // A snapshot can arrive before the menu is prepared (e.g. after recreation);
        // onPrepareOptionsMenu refreshes it then.
        if (!::menuActivate.isInitialized) return
        activeRollCall?.let {
            if(it.isRCActive){
                menuActivate.isVisible = false
                menuDeactivate.isVisible = true
            }
            else{
                menuActivate.isVisible = true
                menuDeactivate.isVisible = false
            }
        } ?: kotlin.run {
            if(isActive){
                menuActivate.isVisible = false
                menuDeactivate.isVisible = true
            }
            else{
                menuActivate.isVisible = true
                menuDeactivate.isVisible = false
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.flash_item_menu_activate -> {
                showLoading()
                // Reactivating clears dateDeactivated, while deactivating stamps it with the
                // server time.
                val updates = hashMapOf<String, Any?>(
                    "isRCActive" to true,
                    "dateDeactivated" to null
                )
                // Copied before the async write so a snapshot arriving meanwhile cannot change
                // whom the chat message and push go to.
                val usersRefsCopy = ArrayList(usersRefs)
                rollCallRef
                    ?.update(updates)
                    ?.addOnSuccessListener {
                        //Refresh UI
                        isActive = true
                        refreshMenuUI()
                        sendBannerUpdateBroadcast()
                        sendPushNotificationsAndLogToHistory(true, usersRefsCopy)
                    }
                    ?.addOnFailureListener {
                        DialogHelper.showError(context, "Failed to set as active.")
                    }
                    ?.addOnCompleteListener {
                        // Hides loading on success and failure alike.
                        hideLoading()
                    }
            }
            R.id.flash_item_menu_deactivate -> {
                showLoading()
                val updates = hashMapOf<String, Any?>(
                    "isRCActive" to false,
                    "dateDeactivated" to FieldValue.serverTimestamp()
                )
                val usersRefsCopy = ArrayList(usersRefs)
                rollCallRef
                    ?.update(updates)
                    ?.addOnSuccessListener {
                        //Refresh UI
                        isActive = false
                        refreshMenuUI()
                        sendBannerUpdateBroadcast()
                        sendPushNotificationsAndLogToHistory(false, usersRefsCopy)
                    }
                    ?.addOnFailureListener {
                        DialogHelper.showError(context, "Failed to deactivate Flash.")
                    }
                    ?.addOnCompleteListener {
                        hideLoading()
                    }
            }
        }
        // Every selected item, including the two handled above, is also offered to NavigationUI,
        // and then to the superclass if navigation does not handle it.
        return NavigationUI.onNavDestinationSelected(
            item,
            requireView().findNavController()
        ) || super.onOptionsItemSelected(item)
    }

    /**
     * Confirmation comes first; on a successful delete the screen navigates up, and on failure an
     * error dialog shows the Firestore message when there is one.
     */
    private fun startDeleteRollCall() {
        MaterialDialog(requireContext()).apply{
            title(text = "Delete?")
            message(text = "Are you sure you want to delete this flash?")
            positiveButton(text = "Yes") {
                //Delete and navigate back
                rollCallRef?.apply{
                    showLoading("Deleting...")
                    delete()
                        .addOnSuccessListener {

                            findNavController().navigateUp()
                        }
                        .addOnFailureListener {
                            DialogHelper.showError(context, it.message ?: "Failed to delete this Flash item, please try again later.")
                        }
                        .addOnCompleteListener {
                            hideLoading()
                        }
                }

            }
            negativeButton(text = "No") {
                it.dismiss()
            }
        }.show()
    }

    private fun sendBannerUpdateBroadcast() {
        // Sends an "UPDATE_BANNER" intent over the in-process LocalBroadcastManager; nothing is
        // sent once the fragment is detached and has no context.
        context?.let { LocalBroadcastManager.getInstance(it).sendBroadcast(Intent("UPDATE_BANNER")) }
    }


}
