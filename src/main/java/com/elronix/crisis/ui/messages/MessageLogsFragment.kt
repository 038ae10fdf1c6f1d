/*
 * Lists the current message logs and lets the user start a new group conversation. The list is
 * filled from ChatManager.messageLogsDatasource on each resume, and again whenever a local
 * MESSAGE_LOGS_UPDATED broadcast arrives while the fragment is resumed. The receiver is registered
 * in onResume and removed in onPause, so those two calls must stay paired. The new-conversation
 * menu item opens a user picker. When the picker finishes, the picked users' names become the
 * group title and a message log is created through ChatManager; on success, the chat screen opens
 * with the log id, the title and the users.
 */
package com.elronix.crisis.ui.messages

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.findNavController
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.NavigationUI
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elronix.crisis.MobileNavigationDirections
import com.elronix.crisis.R
import com.elronix.crisis.adapters.MessageLogAdapter
import com.elronix.crisis.managers.ChatManager
import com.elronix.crisis.models.User
import com.elronix.crisis.models.Users
import com.elronix.crisis.models.getFullName
import com.elronix.crisis.ui.BaseFragment
import com.elronix.crisis.ui.views.UserPickerListener
import com.elronix.crisis.ui.views.UserPickerSheetDialog
import com.elronix.crisis.utils.DialogHelper

class MessageLogsFragment : BaseFragment() {

    private val TAG = "MessageListFragment"

    /**
     * These views are created in onCreateView, and refreshDataSource uses them, so it must only
     * run after the view exists, as it does from onResume.
     */
    private lateinit var viewAdapter : MessageLogAdapter
    private lateinit var viewManager: RecyclerView.LayoutManager
    private lateinit var recyclerView: RecyclerView

    private val noResultsMessage = "No messages exist yet."
    private val noResultsSubtitle = "You can create a new conversation by pressing the plus button at the top-right corner of this screen."

    /**
     * Set by the picker callback just before createNewConversation and read later inside that
     * method's completion callback, so a second pick made before completion overwrites the title
     * of the first.
     */
    private var groupTitle : String? = null

    private val userPickerListener = object : UserPickerListener {
        override fun onFinish(selectedUsers: List<User>) {
            // joinToString uses its default ", " separator, so names "A" and "B" become "A, B".
            groupTitle = selectedUsers.joinToString {
                it.getFullName()
            }
            createNewConversation(selectedUsers)
        }

        // Cancelling leaves groupTitle and the list unchanged.
        override fun onCancel() {}
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_generic_recycler_only, container, false)

        // Without this call, onCreateOptionsMenu is not invoked for this fragment and the
        // new-conversation item never appears.
        setHasOptionsMenu(true)

        viewManager = LinearLayoutManager(context)
        viewAdapter = MessageLogAdapter()

        recyclerView = view.findViewById<RecyclerView>(R.id.generic_recycler).apply {
            layoutManager = viewManager
            adapter = viewAdapter
            addItemDecoration(
                    DividerItemDecoration(
                            this.context,
                            DividerItemDecoration.VERTICAL)
            )
        }

        return view
    }

    override fun onResume() {
        super.onResume()
        // Refreshing on each resume covers broadcasts sent while paused, which this receiver does
        // not get.
        refreshDataSource()
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(
                datasourceUpdatedBroadcastReceiver,
                IntentFilter("MESSAGE_LOGS_UPDATED"))
    }

    /**
     * Unregister the broadcast receiver when leaving this fragment.
     */
    override fun onPause() {
        super.onPause()
        LocalBroadcastManager.getInstance(requireContext())
                .unregisterReceiver(datasourceUpdatedBroadcastReceiver)
    }

    /**
     * Replaces any existing options menu items
     * with the messages menu.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing first drops items that were already added to the shared menu, so only the
        // messages menu shows.
        menu.clear()
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.messages_menu, menu)
    }

    /*
     * Return False to allow normal menu processing to proceed,
     * True to consume it here and make the navigation to another
     * fragment through the NavigationUI helper class.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Opening the picker does not consume the event; the item still falls through to the
            // return below.
            R.id.messages_menu_new_conversation -> {
                val userPicker = UserPickerSheetDialog(userPickerListener)
                userPicker.show(
                        childFragmentManager, "UserPicker")
            }
        }
        // NavigationUI navigates only when the item id matches a destination in the graph;
        // otherwise the superclass result is returned.
        return NavigationUI.onNavDestinationSelected(item, requireView().findNavController())
                || super.onOptionsItemSelected(item)
    }

    /**
     * Loads the message logs from [ChatManager]
     * into the adapter and updates the no-results view.
     */
    private fun refreshDataSource() {
        // A null datasource is still passed on, as null, so any logs shown earlier are replaced
        // rather than kept.
        ChatManager.messageLogsDatasource?.also {
            viewAdapter.setDataset(it)
        } ?: run {
            viewAdapter.setDataset(null)
        }
        handleNoResultsVisibility(recyclerView, noResultsMessage, noResultsSubtitle)
    }

    /**
     * Callback to refresh the datasource when the
     * message logs updated broadcast is received.
     */
    private val datasourceUpdatedBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {

            // The action is checked again, so the receiver reacts to nothing but
            // MESSAGE_LOGS_UPDATED.
            when(intent?.action) {
                "MESSAGE_LOGS_UPDATED" -> {
                    refreshDataSource()
                }
            }
        }
    }

    private fun createNewConversation(selectedUsers: List<User>) {
        // The loading indicator is hidden first in the callback, on both the success path and the
        // error path.
        showLoading("Creating new conversation")
        ChatManager.createMessageLogWithUsersList(selectedUsers, null) { messageLog, error ->
            hideLoading()
            // Success needs both no error and a log with a document reference; anything else,
            // including a null log with no error, shows the error dialog.
            if (error == null && messageLog?.documentReference != null) {
                // The chat screen takes a Users value, so the picked users are copied into a new
                // one.
                val usersList = Users()
                usersList.addAll(selectedUsers)
                val action = MobileNavigationDirections.actionMainOpenChat(
                        messageLog.documentReference!!.id, groupTitle, usersList)
                // A screen left while the log was being made opens no chat.
                if (isAdded) findNavController().navigate(action)
            }
            else DialogHelper.showError(context, "Failed to create new conversation, please try again.")
        }
    }
}
