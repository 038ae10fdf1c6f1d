/*
 * Lists RollCall records in a RecyclerView and lets the user open or delete one. The adapter holds
 * its own copy of the records, set at construction or by setDataset, and hands each to
 * RollCallViewHolder.bindItem, which colours an indicator by type and shows the recipient count
 * and four status counts. A tap packs the record's path, name, type, description, users as JSON
 * and active flag into a navigation action. A long press lets admins confirm deletion, after which
 * a local GLOBAL_REFRESH_ACTION broadcast is sent.
 */
package com.elronix.crisis.adapters

import android.content.Intent
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.findNavController

import com.afollestad.materialdialogs.MaterialDialog
import com.google.gson.Gson
import com.elronix.crisis.R
import com.elronix.crisis.extensions.hideLoading
import com.elronix.crisis.extensions.showLoading
import com.elronix.crisis.managers.AppManager
import com.elronix.crisis.models.RollCall
import com.elronix.crisis.models.getDisplayName
import com.elronix.crisis.models.getTotalStatusBlackCount
import com.elronix.crisis.models.getTotalStatusGreenCount
import com.elronix.crisis.models.getTotalStatusRedCount
import com.elronix.crisis.models.getTotalStatusYellowCount
import com.elronix.crisis.ui.flash.FlashFragmentDirections

class RollCallAdapter(private val initialData: List<RollCall>? = null) : androidx.recyclerview.widget.RecyclerView.Adapter<RollCallAdapter.RollCallViewHolder>() {
    private var dataset: ArrayList<RollCall> = ArrayList()

    init {
        if (initialData != null) {
            this.dataset.addAll(initialData)
        }
    }

    /**
     * Replaces all rows with a copy of data and redraws every row.
     */
    public fun setDataset(data: List<RollCall>) {
        this.dataset.clear()
        this.dataset.addAll(data)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RollCallViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_rollcall_item, parent, false)

        return RollCallViewHolder(v)
    }

    override fun getItemCount() = dataset.size

    override fun onBindViewHolder(holder: RollCallViewHolder, position: Int) {
        val item = dataset[position]
        holder.bindItem(item)
    }

    class RollCallViewHolder(v: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(v), View.OnClickListener, View.OnLongClickListener {
        /**
         * Record last bound to this recycled holder; the click handlers read it, so the row acts
         * on whatever bindItem set last.
         */
        private var item: RollCall? = null

        init {
            v.setOnClickListener(this)
            v.setOnLongClickListener(this)
        }

        fun bindItem(rollCall: RollCall) {
            item = rollCall


            val indicatorView = itemView.findViewById<View>(R.id.item_rollcall_view_indicator)
            // Only these four exact type strings get a theme colour; any other value gives black.
            when (rollCall.type) {
                "Mass Notification" -> indicatorView.setBackgroundColor(ContextCompat.getColor(indicatorView.context, R.color.colorDisabled))
                "Checklist" -> indicatorView.setBackgroundColor(ContextCompat.getColor(indicatorView.context, R.color.colorGreen))
                "Roll Call" -> indicatorView.setBackgroundColor(ContextCompat.getColor(indicatorView.context, R.color.colorYellow))
                "Critical Event Alert" -> indicatorView.setBackgroundColor(ContextCompat.getColor(indicatorView.context, R.color.colorRed))
                else -> indicatorView.setBackgroundColor(Color.BLACK)
            }

            itemView.findViewById<TextView>(R.id.item_rollcall_text_name).text = rollCall.getDisplayName()

            // A null users list counts as 0, so the text reads "Sent to 0 Contacts"; only a size
            // of exactly 1 uses the singular "Sent to 1 Contact".
            val size = rollCall.users?.size ?: 0
            itemView.findViewById<TextView>(R.id.item_rollcall_text_contacts).text = if (size != 1) { "Sent to $size Contacts" } else { "Sent to 1 Contact" }

            itemView.findViewById<TextView>(R.id.item_rollcall_text_checked_in).text = rollCall.getTotalStatusGreenCount().toString()
            itemView.findViewById<TextView>(R.id.item_rollcall_text_unsure).text = rollCall.getTotalStatusYellowCount().toString()
            itemView.findViewById<TextView>(R.id.item_rollcall_text_danger).text = rollCall.getTotalStatusRedCount().toString()
            itemView.findViewById<TextView>(R.id.item_rollcall_text_missed).text = rollCall.getTotalStatusBlackCount().toString()

            val contactsLinearLayout = itemView.findViewById<LinearLayout>(R.id.item_rollcall_linear_contacts)

            // Set on every bind, not only for "Roll Call", because holders are reused across rows
            // of different types.
            contactsLinearLayout.visibility = when(rollCall.type) {
                "Roll Call" -> View.VISIBLE
                else -> View.GONE
            }
        }

        override fun onClick(source: View?) {
            var path: String? = this.item?.reference?.path
            var displayName: String? = this.item?.getDisplayName()
            var type: String? = this.item?.type
            var active: Boolean? = this.item?.isRCActive

            val gson = Gson()
            // Gson turns a null users list into the text "null", so the next screen always
            // receives a string.
            val usersJson = gson.toJson(this.item?.users)
            val description = this.item?.rcDescription ?: ""

            // The navigation action needs all four values; if the record or any of them is
            // missing, a toast is shown instead.
            if (path == null || displayName == null || type == null || active == null) {

                Toast.makeText(itemView.context, "Failed to open this Roll Call.", Toast.LENGTH_LONG).show()

            } else {
                val action = FlashFragmentDirections.actionFlashToHeadcount(path, displayName, type, description, usersJson, active)
                source?.findNavController()?.navigate(action)
            }
        }

        override fun onLongClick(source: View?): Boolean {
            // Only admins get the confirmation dialog, and deletion runs only after "Yes" is
            // pressed.
            if (AppManager.isAdmin()) {
                MaterialDialog(itemView.context).apply {
                    title(text = "Delete: ${item?.name}")
                    message(text = "Are you sure you want to delete this item?")
                    positiveButton(text = "Yes") { _ ->
                        deleteRollCall()
                    }
                    negativeButton(text = "No") {
                        it.dismiss()
                    }
                    show()
                }
            }

            // Returning true consumes the long press for every user, so onClick does not also
            // fire, even when no dialog is shown.
            return true
        }

        /**
         * Shows a loading indicator and asks the record to delete itself on the server; the
         * callback hides the indicator and broadcasts GLOBAL_REFRESH_ACTION locally, ignoring its
         * argument.
         */
        private fun deleteRollCall() {
            itemView.context.showLoading("Deleting...")

            item?.deleteFromServer { _ ->
                itemView.context.hideLoading()

                LocalBroadcastManager.getInstance(itemView.context.applicationContext).sendBroadcast(Intent("GLOBAL_REFRESH_ACTION"))
            }
        }
    }
}
