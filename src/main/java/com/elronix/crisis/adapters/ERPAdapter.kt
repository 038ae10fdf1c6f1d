package com.elronix.crisis.adapters

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.elronix.crisis.R
import com.elronix.crisis.extensions.hideLoading
import com.elronix.crisis.extensions.showLoading
import com.elronix.crisis.managers.AppManager
import com.elronix.crisis.models.EmergencyPlan
import com.elronix.crisis.ui.erp.ERPListPagerFragmentDirections
import com.elronix.crisis.utils.DialogHelper

/**
 * A simple [RecyclerView.Adapter] that loads in an array of [EmergencyPlan]s, that uses
 * the [ERPViewHolder] class to describe an item view and store view references.
 */
class ERPAdapter(private val initialData: List<EmergencyPlan>? = null) :
    RecyclerView.Adapter<ERPAdapter.ERPViewHolder>() {

    /**
     * The "dataset" or the bound ArrayList.
     */
    private var dataset = arrayListOf<EmergencyPlan>()

    init {
        // Check if there is any data to load...
        if (initialData != null) {
            dataset.addAll(initialData)
        }
    }

    /**
     * Reset the data in the adapter and notify the UI.
     */
    fun setDataset(data: List<EmergencyPlan>) {
        // Replaces the whole contents; notifyDataSetChanged makes every visible row rebind.
        dataset.clear()
        dataset.addAll(data)
        notifyDataSetChanged()
    }

    /**
     * Create a new view holder with a view to use & pass the view up to the constructor.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ERPViewHolder {
        val v: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_erp_item, parent, false)
        return ERPViewHolder(v)
    }

    /**
     * How many items in the dataset
     */
    override fun getItemCount(): Int {
        return dataset.size
    }

    /**
     * Pass the item at the specific position to the holder, so it can bind the data properly to the View.
     */
    override fun onBindViewHolder(holder: ERPViewHolder, position: Int) {
        holder.bindItem(dataset[position])
    }

    /**
     * Custom RecyclerView.ViewHolder for the erp adapter.
     */
    class ERPViewHolder constructor(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener,
        View.OnLongClickListener {

        /**
         * Kept so the click and long-click handlers act on the plan this row currently shows.
         */
        var item: EmergencyPlan? = null

        init {
            // Clickable call back.
            // The RecyclerView.ViewHolder is what manages click events and therefore
            // to bind the field view to a function, you implement `onClick` & `onLongClick` below.
            v.setOnClickListener(this)
            v.setOnLongClickListener(this)
        }

        /**
         * Custom function to bind the [EmergencyPlan] to this view holder.
         *
         * @param plan: The [EmergencyPlan] to be bound to this item.
         */
        fun bindItem(plan: EmergencyPlan) {
            item = plan

            // BIND THE DATA
            itemView.findViewById<TextView>(R.id.item_erp_text_name).text = plan.name

            itemView.findViewById<TextView>(R.id.item_erp_text_status).apply {
                // An inactive plan reads "Template" whether or not it is a practice; only active
                // plans distinguish "Active Drill" from "Active Plan".
                if (plan.isActive) {
                    text = if (plan.isPractice) "Active Drill" else "Active Plan"

                    setTextColor(ContextCompat.getColor(this.context, R.color.colorRed))
                } else {
                    text = "Template"

                    setTextColor(ContextCompat.getColor(this.context, R.color.textDark))
                }
            }
        }

        /**
         * The click event callback.
         */
        override fun onClick(source: View?) {
            // Without a reference path there is nowhere to navigate, so the click does nothing.
            // The check covers the non-null assertions below.
            if (item?.reference?.path != null) {
                val dir = ERPListPagerFragmentDirections
                    .actionErpPagerToPlanDetails(
                        item!!.reference!!.path!!,
                        item?.name,
                        false
                    )
                source?.findNavController()?.navigate(dir)
            }


        }

        /**
         * The long click event callback.
         */
        override fun onLongClick(source: View?): Boolean {
            // Only admins get the archive dialog; for others the long press does nothing visible.
            if (AppManager.isAdmin()) {
                MaterialDialog(itemView.context).show {
                    title(text = "Archive: ${this@ERPViewHolder.item?.name}")
                    message(text = "Are you sure you want to archive this item?")
                    positiveButton(text = "Yes") {
                        // Archive the plan
                        archivePlan()
                    }
                    negativeButton(text = "No") {
                        it.dismiss()
                    }
                }
            }
            // Returns true even for non-admins, so the long press counts as handled and onClick is
            // not also fired.
            return true
        }

        /**
         * Feedback text is collected first and is passed to archiveFromServer. The loading overlay
         * is shown only after the editor is confirmed.
         */
        private fun archivePlan() {
            DialogHelper.showTextEditor(
                itemView.context,
                "Archive ${item?.name}",
                "Please provide feedback on the performance of the team"
            ) {
                itemView.context?.showLoading("Archiving...")

                // The completion result is ignored, so the overlay is hidden and the refresh is
                // broadcast whatever the outcome.
                item?.archiveFromServer(it) { _ ->
                    itemView.context?.hideLoading()
                    // The application context is used so LocalBroadcastManager does not hold the
                    // row's context. Receivers registered for "GLOBAL_REFRESH_ACTION" reload after
                    // the archive.
                    LocalBroadcastManager.getInstance(itemView.context.applicationContext)
                        .sendBroadcast(Intent("GLOBAL_REFRESH_ACTION"))
                }
            }
        }
    }
}
