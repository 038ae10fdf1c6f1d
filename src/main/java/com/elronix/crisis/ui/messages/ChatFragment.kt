/*
 * Shows one Firestore message log as a chat screen. It listens to the newest 50 messages of that
 * log, and lets the user send text, one attached photo, or both through ChatManager. onViewCreated
 * builds logRef from the navigation arguments, so it must run before onResume, the menu callbacks
 * or any send. onResume and onPause pair up to start and stop the snapshot listener and the
 * active-chat marker. The options-menu callback loads messageLog, which sending needs, and group
 * edits re-read the log before they rewrite its messageUsers array.
 */
package com.elronix.crisis.ui.messages

import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.content.Intent
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Toast
import androidx.navigation.findNavController
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.navigation.ui.NavigationUI
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.elronix.crisis.MainActivity
import com.elronix.crisis.R
import com.elronix.crisis.adapters.ChatAdapter
import com.elronix.crisis.extensions.hideKeyboard
import com.elronix.crisis.managers.AppManager
import com.elronix.crisis.managers.ChatManager
import com.elronix.crisis.managers.UserManager
import com.elronix.crisis.models.Message
import com.elronix.crisis.models.MessageLog
import com.elronix.crisis.models.User
import com.elronix.crisis.models.fullName
import com.elronix.crisis.ui.BaseFragment
import com.elronix.crisis.ui.views.UserPickerListener
import com.elronix.crisis.ui.views.UserPickerSheetDialog
import com.elronix.crisis.utils.DialogHelper
import com.elronix.crisis.utils.PhotoPickerHelper

class ChatFragment : BaseFragment() {

    private val TAG = "ChatFragment"

    private val args: ChatFragmentArgs by navArgs()
    /**
     * Stays null until the getMessageLog callback in onCreateOptionsMenu fills it. checkValidation
     * refuses to send while it is null, which the later !! uses depend on.
     */
    private var messageLog: MessageLog? = null
    /**
     * Assigned in onViewCreated from the navigation argument. onResume, the menu and the group
     * edits all read it, so they would throw if they ran first.
     */
    private lateinit var logRef: DocumentReference

    //Users
    private var chatUsers: List<User>? = null
    /**
     * Passed to handleNoResultsVisibility after each snapshot replaces the list.
     */
    private val noResultsMessage = "Send the first message..."

    private lateinit var viewAdapter: ChatAdapter
    private lateinit var viewManager: RecyclerView.LayoutManager
    private lateinit var recyclerView: RecyclerView
    private lateinit var composeEdit: EditText
    private lateinit var sendBtn: ImageButton
    private lateinit var attachmentLayout: FrameLayout
    private lateinit var attachmentImageView: ImageView
    private lateinit var attachmentDeleteBtn: ImageButton

    /**
     * Holds at most one pending image. onActivityResult sets it, and the delete button or a
     * successful upload clears it. While it is non-null, a send goes through uploadImage before
     * the text.
     */
    private var attachmentPhoto: Bitmap? = null

    /**
     * Registered on each onResume and removed on each onPause, so only one listener is live while
     * the screen is visible.
     */
    private var dataSnapshotListener: ListenerRegistration? = null
    /**
     * The one userPickerListener serves both pickers. This flag is set just before each picker is
     * shown, so onFinish knows whether to add or to remove.
     */
    private var isUserPickerForRemoval = false

    /**
     * onCancel leaves membership unchanged. onFinish writes to the same log this screen shows.
     */
    private val userPickerListener = object : UserPickerListener {
        override fun onCancel() {

        }

        override fun onFinish(selectedUsers: List<User>) {
            if (isUserPickerForRemoval) {
                removeUsersFromGroup(logRef, selectedUsers)
            } else {
                addUsersToGroup(logRef, selectedUsers)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        setHasOptionsMenu(true)

        val root = inflater.inflate(R.layout.fragment_chat, container, false)

        viewManager = LinearLayoutManager(context).apply {
            stackFromEnd = true      //stacks startFrom bottom initially
        }
        viewAdapter = ChatAdapter()

        recyclerView = root.findViewById<RecyclerView>(R.id.chat_recycler_view).apply {
            // Fires when the view's bottom edge moves up, for example from 1800 to 1100 px when
            // the keyboard opens, so the newest message stays in view.
            addOnLayoutChangeListener { _, _, _, _, bottom, _, _, _, oldBottom ->
                if (bottom < oldBottom) {
                    scrollToBottom()
                }
            }
            layoutManager = viewManager
            adapter = viewAdapter
        }

        composeEdit = root.findViewById<EditText>(R.id.chat_edit_compose).apply {
            // Returning false leaves the editor action to the default handling as well.
            setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    hideKeyboard()
                    sendMessage()
                }
                return@setOnEditorActionListener false
            }
        }

        root.findViewById<ImageButton>(R.id.chat_btn_media).setOnClickListener {
            openImagePicker()
        }

        sendBtn = root.findViewById<ImageButton>(R.id.chat_btn_send).apply {
            setOnClickListener {
                sendMessage()
            }
        }

        attachmentLayout = root.findViewById(R.id.chat_attachment_layout)
        attachmentImageView = root.findViewById(R.id.chat_attachment_single_image)

        attachmentDeleteBtn = root.findViewById<ImageButton>(R.id.chat_attachment_btn_single_image_delete).apply {
            setOnClickListener {
                // Resets the image preview and drops the pending photo, so the next send is text
                // only.
                if (attachmentPhoto != null) {
                    attachmentImageView.setImageDrawable(null)
                    attachmentLayout.visibility = View.GONE
                    attachmentPhoto = null
                }
            }
        }

        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        logRef = Firebase.firestore
            .collection("messageLog")
            .document(args.messageLogId)

        // Comes from the navigation arguments and is later used as the filter list for the Add
        // Users picker.
        chatUsers = args.usersList

        chatUsers?.forEach {
            Log.e("TEST", "Chat User = ${it.fullName}")
        }

        // The title comes from the title argument first, then from messageLog, then from a fresh
        // document read. A failed read sets "Chat". A read whose document maps to null leaves the
        // title unchanged.
        val title = args.title
        if (title != null) {
            (activity as MainActivity).supportActionBar?.title = title
        } else {
            if (messageLog != null) {
                (activity as MainActivity).supportActionBar?.title = messageLog?.title ?: "Chat"
            } else {
                logRef
                    .get()
                    .addOnSuccessListener { snap ->
                        snap.toObject(MessageLog::class.java)?.let {
                            (activity as MainActivity).supportActionBar?.title = it.title ?: "Chat"
                        }
                    }
                    .addOnFailureListener {
                        (activity as MainActivity).supportActionBar?.title = "Chat"
                    }
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Marked while the screen is visible and cleared again in onPause.
        AppManager.setActiveChatMessageLogID(args.messageLogId)
        subscribeToConversation(logRef)
    }

    override fun onPause() {
        super.onPause()

        // No snapshots arrive while paused. onResume registers a new listener.
        dataSnapshotListener?.remove()

        // Read afresh, so the readers reset by a message sent here are not written back.
        ChatManager.getMessageLog(logRef) { log, _ ->
            log?.let { ChatManager.markMessageLogAsRead(it) }
        }

        AppManager.setActiveChatMessageLogID(null)
    }

    private fun checkValidation(callback: (Boolean) -> Unit) {
        // Whitespace-only text passes this check, but uploadTextMessage skips blank bodies. A
        // photo with blank text therefore sends only the image. Nothing is sent until the log has
        // loaded (or when it no longer exists).
        if (messageLog == null || attachmentPhoto == null && composeEdit.text.isEmpty()) {
            callback(false)
        } else {
            callback(true)
        }
    }

    /**
     * Reads itemCount once, then scrolls to that last index twice, after 100 ms and after 200 ms.
     * With 12 items, both passes target index 11, even if the list grows in between.
     */
    private fun scrollToBottom() {
        recyclerView.adapter?.apply {
            val itemCount = itemCount
            if (itemCount < 1) return
            recyclerView.postDelayed({
                recyclerView.smoothScrollToPosition(itemCount - 1)
                recyclerView.postDelayed({
                    recyclerView.smoothScrollToPosition(itemCount - 1)
                }, 100L)
            }, 100L)
        }
    }

    private fun subscribeToConversation(logReference: DocumentReference) {
        val db = Firebase.firestore
        // Matches messages whose logReference equals this log, newest first, capped at 50. With 60
        // messages, only the newest 50 are shown.
        val query = db.collection("messages")
            .whereEqualTo("logReference", logReference)
            .orderBy("timeStamp", Query.Direction.DESCENDING)
            .limit(50)

        dataSnapshotListener = query.addSnapshotListener { value, e ->
            if (e != null) {
                // On error the current list stays as it is.
                Log.e(TAG, "Failed to register conversation snapshot listener!")
                return@addSnapshotListener
            }

            // The snapshot is reversed so the list runs oldest to newest, matching stackFromEnd at
            // the bottom.
            val newDataList = mutableListOf<Message>()
            value?.let { querySnapshot ->
                querySnapshot.reversed().forEach { doc ->
                    newDataList.add(doc.toObject(Message::class.java))
                }
            }

            // Each snapshot replaces the whole dataset rather than merging changes.
            viewAdapter.setDataset(newDataList)

            handleNoResultsVisibility(recyclerView, noResultsMessage, null)

            // The scroll waits 250 ms so the adapter can lay out the new rows first.
            Handler().postDelayed({
                scrollToBottom()
            }, 250L)
        }
    }

    private fun sendMessage() {
        // Disabled first to block double sends. Every path re-enables it: invalid input, text
        // result, blank body, or image failure.
        sendBtn.isEnabled = false
        checkValidation { isValid ->
            if (isValid) {
                showLoading()

                // With a photo, the image message goes first, and the text follows only after the
                // upload succeeds. Photo plus text therefore makes two messages, image first.
                attachmentPhoto?.let { photo ->

                    uploadImage(photo) {
                        uploadTextMessage()
                    }

                } ?: run {
                    uploadTextMessage()
                }
            } else {
                sendBtn.isEnabled = true
            }
        }
    }

    private fun uploadTextMessage() {
        val messageBody = composeEdit.text.toString()
        // A blank body sends nothing but still hides the loading and re-enables the button. This
        // is the normal end after an image-only send.
        if (messageBody.isNotBlank()) {
            // messageLog is non-null here because checkValidation checked it before this call.
            ChatManager.createNewMessage(messageBody, messageLog!!) { msg, error ->
                hideLoading()
                Log.e("TEST", "Text Message Ref ID = ${msg?.reference?.id}")
                // A returned message clears the box. Otherwise the error text is shown, and with
                // neither a generic toast appears. The typed text stays for a retry.
                msg?.let {
                    composeEdit.setText("")
                    hideKeyboard()
                } ?: error?.let {
                    Toast.makeText(context, error, Toast.LENGTH_LONG).show()
                } ?: Toast.makeText(context, "Failed to send message, please try again.", Toast.LENGTH_LONG).show()
                sendBtn.isEnabled = true
            }
        } else {
            hideLoading()
            sendBtn.isEnabled = true
        }
    }

    private fun uploadImage(bitmap: Bitmap, callback: () -> Unit) {
        showLoading("Uploading Image")

        // messageLog is non-null here because sendMessage only calls this after checkValidation
        // passed.
        ChatManager.createImageMessage(bitmap, messageLog!!) { msg, error ->
            hideLoading()

            // Success needs both no error and a message. Anything else counts as failure.
            if (error == null && msg != null) {
                attachmentPhoto = null
                attachmentImageView.setImageDrawable(null)
                attachmentLayout.visibility = View.GONE

                // Redraws the current rows. The new message itself arrives through the snapshot
                // listener.
                viewAdapter.notifyDataSetChanged()
                Handler().postDelayed({
                    scrollToBottom()
                    // The text part is sent after the 250 ms delay, after the scroll.
                    callback()
                }, 250L)

            } else {
                // The callback is not called, so the text is not sent. The photo and the typed
                // text stay so the user can retry.
                DialogHelper.showError(context, "Failed to upload this image, please check your connection and try again.")
                sendBtn.isEnabled = true
            }
        }
    }

    private fun addUsersToGroup(messageLogRef: DocumentReference, users: List<User>) {
        // Re-reads the log so the update starts from the stored members rather than the navigation
        // arguments.
        ChatManager.getMessageLog(messageLogRef) { log, error ->

            log?.let {
                val currentUserList = it.messageUsers!!.toMutableList()

                val newUsers = users.map {
                    it.reference!!
                }.toMutableList()

                // Drops references already present, using DocumentReference equality. With current
                // [A, B] and selected [B, C], newUsers becomes [C] and finalUsers [A, B, C].
                newUsers.removeAll(currentUserList)
                val finalUsers = currentUserList + newUsers

                showLoading("Adding to Group")
                messageLogRef
                    .update("messageUsers", finalUsers)
                    .addOnSuccessListener {
                        hideLoading()
                    }
                    .addOnFailureListener {
                        hideLoading()
                        DialogHelper.showError(context, "Failed to add new users to group, please try again.")
                    }

            } ?: run {
                Toast.makeText(context, error ?: "Failed to add Users.", Toast.LENGTH_LONG).show()
            }

        }
    }

    private fun removeUsersFromGroup(messageLogRef: DocumentReference, removeUsers: List<User>) {
        // Re-reads the stored members first. With [A, B, C] stored and B selected, the array
        // written is [A, C].
        ChatManager.getMessageLog(messageLogRef) { log, error ->

            log?.let {
                val removeUserRefs = removeUsers.map {
                    it.reference!!
                }
                val newUserList = ArrayList(it.messageUsers!!)
                newUserList.removeAll(removeUserRefs)

                showLoading("Removing from Group")
                messageLogRef
                    .update("messageUsers", newUserList)
                    .addOnSuccessListener {
                        hideLoading()
                    }
                    .addOnFailureListener {
                        hideLoading()
                        DialogHelper.showError(context, "Failed to add remove users to group, please try again.")
                    }

            } ?: run {
                Toast.makeText(context, error ?: "Failed to remove Users.", Toast.LENGTH_LONG).show()
            }

        }
    }

    private fun leaveConversation(messageLogRef: DocumentReference, myUserRef: DocumentReference) {
        // A null log or null messageUsers goes to the toast branch without writing.
        ChatManager.getMessageLog(messageLogRef) { log, error ->

            log?.messageUsers?.let {
                // Keeps every member except the current user's own reference.
                val newUserList = it.filter { docRef ->
                    docRef != myUserRef
                }

                showLoading("Leaving Conversation")
                messageLogRef
                    .update("messageUsers", newUserList)
                    .addOnSuccessListener {
                        hideLoading()
                        // Leaves the screen only once the write has succeeded.
                        findNavController().navigateUp()
                    }
                    .addOnFailureListener {
                        hideLoading()
                        DialogHelper.showError(context, "Failed to leave conversation, please try again.")
                    }

            } ?: run {
                Toast.makeText(context, error ?: "Failed to leave conversation.", Toast.LENGTH_LONG).show()
            }

        }
    }

    private fun deleteConversation(messageLogRef: DocumentReference) {
        showLoading("Deleting Conversation")
        // Deletes only the log document. On success it navigates back.
        messageLogRef
            .delete()
            .addOnSuccessListener {
                hideLoading()
                findNavController().navigateUp()
            }
            .addOnFailureListener {
                hideLoading()
                DialogHelper.showError(context, "Failed to delete conversation, please try again later.")
            }
    }

    private fun openImagePicker() {
        // Passing this fragment routes the result to onActivityResult under
        // PhotoPickerHelper.REQUEST_CODE.
        PhotoPickerHelper
            .openPhotoAlbum(null, this, false)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            PhotoPickerHelper.REQUEST_CODE -> {
                try {
                    // A null photo changes nothing. Any exception from reading the result shows an
                    // error dialog instead.
                    PhotoPickerHelper.handleOnActivityResult(requireContext(), requestCode, resultCode, data) { photo, fileName ->
                        photo?.let {
                            attachmentPhoto = it
                            attachmentImageView.setImageBitmap(it)
                            attachmentLayout.visibility = View.VISIBLE
                        }
                    }
                } catch (e: Exception) {
                    DialogHelper.showError(context, "Unable to access your Images at this time.")
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Cleared first, because items are added later, when the log has loaded.
        menu.clear()
        super.onCreateOptionsMenu(menu, inflater)

        // This callback is the only place messageLog is assigned. Sending and image upload depend
        // on it, and the menu items appear only once the log has loaded.
        ChatManager.getMessageLog(logRef) { log, _ ->

            messageLog = log
            // A log that fails to load gives a null owner. That null matches only when
            // currentUserRef is also null, so such a log normally gets the user menu.
            if (log?.messageOwner == AppManager.currentUserRef) {
                //Owner
                inflater.inflate(R.menu.chat_menu_owner, menu)
            } else {
                //User
                inflater.inflate(R.menu.chat_menu_user, menu)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            R.id.chat_menu_delete_conversation_group -> {
                deleteConversation(logRef)
            }
            R.id.chat_menu_leave_group -> {
                // The menu item is handled with currentUserRef expected to be set.
                val myUserRef = AppManager.currentUserRef!!
                leaveConversation(logRef, myUserRef)
            }


            R.id.chat_menu_add_users -> {
                isUserPickerForRemoval = false

                // The picker is filtered by the navigation-argument users, not by a fresh member
                // list.
                UserPickerSheetDialog(userPickerListener, customFilterList = chatUsers, customTitle = "Add Users")
                    .show(childFragmentManager, "UserPicker")
            }

            R.id.chat_menu_remove_users -> {
                // Fetches the current members and resolves them to Users. The current user is left
                // out, so the picker never offers the user themselves for removal.
                showLoading()
                ChatManager.getMessageLog(logRef) { log, _ ->
                    log?.messageUsers?.let { docRefs ->
                        UserManager.getAllUsers(docRefs) {
                            hideLoading()

                            val users = it.filter {
                                it.reference != AppManager.currentUserRef
                            }

                            isUserPickerForRemoval = true
                            UserPickerSheetDialog(userPickerListener, staticDatasource = users, customTitle = "Remove Users")
                                .show(childFragmentManager, "UserPicker")

                        }

                    }
                }
            }
        }

        // None of the cases above returns early. Each selection also goes to NavigationUI, and the
        // result is true if it or the superclass handles the item.
        return NavigationUI.onNavDestinationSelected(item, requireView().findNavController())
                || super.onOptionsItemSelected(item)
    }

}
