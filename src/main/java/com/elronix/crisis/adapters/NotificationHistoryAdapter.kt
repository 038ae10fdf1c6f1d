/*
 * Shows notification history entries as rows with message and date, dimmed when the signed-in
 * user's reference is in the entry's read list. A click marks the entry read if needed, then
 * routes on its reference path. A "messageLog/" path opens that chat by document id. A
 * "rollCalls/" path fetches the roll call behind a loading indicator and opens a check-in dialog.
 * Any other path is only logged. The adapter keeps its own list, filled from the initial data and
 * replaced whole by setDataset.
 */
package com.elronix.crisis.adapters

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.elronix.crisis.MobileNavigationDirections
import com.elronix.crisis.R
import com.elronix.crisis.extensions.hideLoading
import com.elronix.crisis.extensions.showLoading
import com.elronix.crisis.extensions.toSimpleDateTimeString
import com.elronix.crisis.managers.AppManager
import com.elronix.crisis.managers.RollCallManager
import com.elronix.crisis.models.NotificationHistory
import com.elronix.crisis.ui.views.CheckInDialog

/**
 * fragmentManager is used only to show the check-in dialog from the roll call callback, so it must
 * still be valid when that callback runs.
 */
class NotificationHistoryAdapter(private val initialData: List<NotificationHistory>? = null, val fragmentManager: FragmentManager): RecyclerView.Adapter<NotificationHistoryAdapter.NotificationItemViewHolder>() {
    companion object {
        private const val TAG = "NotificationAdapter"

        /**
         * Read again on every use, so it always names the user signed in now.
         */
        private val myRef get() = AppManager.getCurrentUserRef()
    }

    private val dataset: ArrayList<NotificationHistory> = ArrayList()

    init {
        initialData?.let { dataset.addAll(it) }
    }

    /**
     * A null argument leaves the list empty, and notifyDataSetChanged makes every visible row bind
     * again.
     */
    fun setDataset(data: List<NotificationHistory>?) {
        dataset.clear()
        data?.let { dataset.addAll(it) }
        notifyDataSetChanged()
    }

    /**
     * It is an inner class so clicks can reach the adapter's fragmentManager.
     */
    inner class NotificationItemViewHolder(v: View): RecyclerView.ViewHolder(v), View.OnClickListener {
        private var history: NotificationHistory? = null

        init {
            v.setOnClickListener(this)
        }

        fun bindItem(notification: NotificationHistory) {
            history = notification

            // Comparing with true counts a null readUsers list as unread, so such rows get the
            // full text colour.
            val isRead = notification.readUsers?.contains(myRef) == true
            itemView.findViewById<TextView>(R.id.item_notification_text_message).apply {
                text = notification.message

                if (isRead) setTextColor(ContextCompat.getColor(context, R.color.textDarkFaded))
                else setTextColor(ContextCompat.getColor(context, R.color.textDark))
            }

            itemView.findViewById<TextView>(R.id.item_notification_text_date).apply {
                text = notification.date?.toDate()?.toSimpleDateTimeString()

                if (isRead) setTextColor(ContextCompat.getColor(context, R.color.textDarkFaded))
                else setTextColor(ContextCompat.getColor(context, R.color.textDark))
            }
        }

        override fun onClick(source: View?) {
            Log.e(TAG, "onClick: ${history?.reference?.path}")

            // The read state is checked again at click time against the current user, so
            // markAsRead is called only when that user is not already listed.
            val isRead = history?.readUsers?.contains(AppManager.getCurrentUserRef()) == true
            if (!isRead) history?.markAsRead()

            // The messageLog check runs first, so a path holding both substrings opens a chat. For
            // "messageLog/abc", "abc" is passed as the chat id with no title and no user list.
            if (history?.reference?.path?.contains("messageLog/") == true) {
                history?.reference?.id?.let {
                    source?.findNavController()
                        ?.navigate(MobileNavigationDirections.actionMainOpenChat(it, null, null))
                }
            } else if (history?.reference?.path?.contains("rollCalls/") == true) {
                itemView.context.showLoading()
                // The callback hides the loading indicator before anything else, so it closes on
                // error, on a missing roll call and on success. An error is reported before the
                // null check.
                RollCallManager.getRollCall(history?.reference!!) { rollCall, error ->
                    itemView.context.hideLoading()
                    if (error != null) {
                        Toast.makeText(itemView.context, "Failed to open: $error", Toast.LENGTH_LONG).show()
                        return@getRollCall
                    }

                    if (rollCall == null) {
                        Toast.makeText(itemView.context, "This Roll Call no longer exists", Toast.LENGTH_LONG).show()
                        return@getRollCall
                    }

                    CheckInDialog.newInstance(rollCall, null)
                        .show(fragmentManager, "CheckInDialog")
                }
            } else {
                Log.e(TAG, "No onClick action for this item reference: ${history?.reference?.path}")
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int):
            NotificationItemViewHolder {
        val itemView: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_notification_item, parent, false)
        return NotificationItemViewHolder(itemView)
    }

    override fun getItemCount() = dataset.size

    /**
     * The position indexes the adapter's own list directly, so rows match the list as of the last
     * notify.
     */
    override fun onBindViewHolder(holder: NotificationItemViewHolder, position: Int) {
        val notification = dataset[position]
        holder.bindItem(notification)
    }
}
