/*
 * Shows the notification history in a list, lets the user delete every entry, and marks each
 * listed notification as read when the user leaves by the back button or the toolbar up button.
 * The list is read from NotificationsManager on each resume, and again whenever a local broadcast
 * with the updated-notifications action arrives while the fragment is resumed. The back callback
 * and the broadcast receiver are switched on in onResume and off in onPause.
 */
package com.elronix.crisis.ui.notifications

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
import android.widget.Button

import androidx.activity.OnBackPressedCallback
import androidx.activity.addCallback
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.findNavController
import androidx.navigation.ui.NavigationUI
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.elronix.crisis.R
import com.elronix.crisis.adapters.NotificationHistoryAdapter
import com.elronix.crisis.managers.NotificationsManager
import com.elronix.crisis.ui.BaseFragment
import com.elronix.crisis.utils.DialogHelper

class NotificationsFragment : BaseFragment() {

    /**
     * Passed to handleNoResultsVisibility as the text to show when the list has nothing in it.
     */
    private val noResultsMessage: String = "All notifications have been read."

    private lateinit var recyclerView: RecyclerView
    /**
     * Set once per view in onCreateView and refilled by refreshDataSource, so refreshDataSource
     * must not run before onCreateView.
     */
    private lateinit var viewAdapter: NotificationHistoryAdapter
    /**
     * Kept so onResume and onPause can toggle it; it is registered against viewLifecycleOwner, so
     * the dispatcher drops it when the view is destroyed.
     */
    private var onBackPressedCallback: OnBackPressedCallback? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_notifications, container, false)

        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true)

        // Init recycler view adapter
        viewAdapter = NotificationHistoryAdapter(fragmentManager = childFragmentManager)

        // Init recycler view
        recyclerView = root.findViewById<RecyclerView>(R.id.notifications_recycler).apply {

            // Use a linear layout manager
            layoutManager = LinearLayoutManager(context)
            adapter = viewAdapter

            // Apply a divider to the list
            addItemDecoration(DividerItemDecoration(this.context, DividerItemDecoration.VERTICAL))
        }

        // Clear all button
        val button = root.findViewById<Button>(R.id.notifications_btn_clear)
        button.setOnClickListener {
            showLoading()
            // The callback gets null on success or an error value, which is appended to the dialog
            // text; the spinner is hidden first either way.
            NotificationsManager.deleteAll(NotificationsManager.getNotificationHistoryDatasource()) {
                hideLoading()

                if (it != null) {
                    DialogHelper.showError(button.context, "Failed to delete notifications.\n\n$it")
                }
            }
        }

        // Navigation back button
        onBackPressedCallback = requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner) {
            Log.e("TEST", "onBackPressedCallback!!!")

            // Default back button
            markAllNotificationsAsReadOnBack()
            // The dispatcher only calls enabled callbacks, so this is normally true; disabling
            // before calling onBackPressed stops the same press from being routed back here, so it
            // falls through to the next handler or the activity default.
            if (isEnabled) {
                isEnabled = false
                requireActivity().onBackPressed()
            }
        }

        return root
    }

    /**
     * Reloads before listening so changes made while paused, when no receiver was registered,
     * still show up.
     */
    override fun onResume() {
        super.onResume()

        // Load data
        refreshDataSource()
        // Re-enabled here because onPause disables it.
        onBackPressedCallback?.isEnabled = true

        // Register data source broadcast receiver
        LocalBroadcastManager
            .getInstance(requireContext())
            .registerReceiver(datasourceUpdatedBroadcastReceiver, IntentFilter("MY_NOTIFICATIONS_UPDATED"))
    }

    /**
     * Each register in onResume is matched by exactly one unregister here.
     */
    override fun onPause() {
        super.onPause()

        // Unregister broadcast receiver
        LocalBroadcastManager
            .getInstance(requireContext())
            .unregisterReceiver(datasourceUpdatedBroadcastReceiver)

        // Disable back button callback
        onBackPressedCallback?.isEnabled = false
    }

    /**
     * Created with the fragment, so it exists before onResume registers it; any other action, or a
     * null intent, falls to the empty else branch.
     */
    private val datasourceUpdatedBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {

                // Update recycler view list adapter
                "MY_NOTIFICATIONS_UPDATED" -> refreshDataSource()

                else -> {}
            }
        }
    }

    /**
     * Reads the manager's current list on every call instead of caching it; a null list clears the
     * adapter.
     */
    private fun refreshDataSource() {
        val list = NotificationsManager.getNotificationHistoryDatasource()
        if (list != null) {
            viewAdapter.setDataset(list)
        } else {
            viewAdapter.setDataset(null)
        }

        // Show "no results" if the list is empty
        handleNoResultsVisibility(recyclerView, noResultsMessage, null)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Removes items added by the activity or other fragments, so this screen shows none of
        // them.
        menu.clear()
    }
    
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // Mark all notifications as read
        if (item.itemId == android.R.id.home) {
            // The up button does not go through the back-press callback, so marking as read is
            // done here before navigation is handled.
            markAllNotificationsAsReadOnBack()
        }

        // True when the item matches a navigation destination; otherwise the base class decides.
        return NavigationUI.onNavDestinationSelected(item, requireView().findNavController())
                || super.onOptionsItemSelected(item)
    }

    private fun markAllNotificationsAsReadOnBack() {
        // Does nothing for a null or empty list; the completion lambda is empty, so the outcome is
        // not checked.
        NotificationsManager.getNotificationHistoryDatasource()?.let { notificationsList ->
            if (notificationsList.size != 0) {
                NotificationsManager.markAllAsRead(notificationsList) {}
            }
        }
    }
}
