/*
 * Shows a list of templates, one row each with the template name, and opens plan details when a
 * row is tapped. The adapter keeps its own copy of the list, filled from the constructor or
 * replaced through setDataset. onBindViewHolder hands each entry to its holder, which keeps it for
 * the click handler.
 */
package com.elronix.crisis.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.elronix.crisis.R
import com.elronix.crisis.models.Template
import com.elronix.crisis.ui.erp.ERPListPagerFragmentDirections

class TemplateAdapter(private val initialData: List<Template>? = null) :
        RecyclerView.Adapter<TemplateAdapter.TemplateViewHolder>() {
    private var dataset: ArrayList<Template> = ArrayList()

    init {
        // If initial data was provided, add it now
        initialData?.let { dataset.addAll(it) }
    }

    /**
     * Replaces the whole list and redraws every row. The caller's list is copied, so later changes
     * to it show only after another call.
     */
    fun setDataset(data: List<Template>) {
        dataset.clear()
        dataset.addAll(data)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TemplateViewHolder {
        // create a new view
        val v = LayoutInflater.from(parent.context).inflate(R.layout.list_erp_item, parent, false)
        return TemplateViewHolder(v)
    }

    override fun getItemCount(): Int = dataset.size

    override fun onBindViewHolder(holder: TemplateViewHolder, position: Int) {
        holder.bindItem(dataset[position])
    }

    class TemplateViewHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {
        /**
         * Reset on each bind, so a recycled row's tap uses the template it currently shows.
         */
        private var item: Template? = null

        init {
            v.setOnClickListener(this)
        }

        fun bindItem(template: Template) {
            item = template
            itemView.findViewById<TextView>(R.id.item_erp_text_name).text = template.name
        }

        override fun onClick(source: View?) {
            item?.let {
                // Rows whose template has no reference ignore taps. Otherwise the reference path,
                // the name and true go to the plan details screen.
                it.reference?.let { templateRef ->
                    val action = ERPListPagerFragmentDirections.actionErpPagerToPlanDetails(templateRef.path, item?.name, true)
                    source?.findNavController()?.navigate(action)
                }
            }
        }
    }
}
