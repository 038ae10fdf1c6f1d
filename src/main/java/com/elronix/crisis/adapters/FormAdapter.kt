/*
 * Backs a RecyclerView with the adapter's own mutable list of forms. The constructor list or
 * setDataset fills that list, onCreateViewHolder inflates a row, and onBindViewHolder hands the
 * form at each position to its holder. The holder keeps that form so a tap can navigate with it.
 */
package com.elronix.crisis.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.elronix.crisis.R
import com.elronix.crisis.models.Form
import com.elronix.crisis.ui.forms.FormsFragmentDirections

/**
 * Lists forms. The "Daily Health Screener" entry opens its own screen; any other form opens the
 * dynamic form built from its fields.
 */
class FormAdapter(private val initialData: List<Form>? = null) :
    RecyclerView.Adapter<FormAdapter.FormViewHolder>() {

    /**
     * Holds copied elements rather than the caller's list, so later changes to the passed list
     * reach the adapter only through setDataset.
     */
    private var dataset = mutableListOf<Form>()

    init {
        if (initialData != null) {
            dataset.addAll(initialData)
        }
    }

    /**
     * Replaces every entry; a null argument leaves the list empty. notifyDataSetChanged then makes
     * the RecyclerView rebind every visible row, since no finer change is reported.
     */
    fun setDataset(data: List<Form>?){
        dataset.clear()
        data?.let {
            dataset.addAll(it)
        }
        notifyDataSetChanged()
    }

    companion object {
        const val TAG = "FormAdapter"
    }

    class FormViewHolder(v: View) : RecyclerView.ViewHolder(v),
        View.OnClickListener {

        /**
         * Reassigned on every bind, so a recycled holder navigates with the form it currently
         * shows; it is null before the first bind.
         */
        private var item: Form? = null

        init {
            v.setOnClickListener(this)
        }

        override fun onClick(source: View?) {
            // Exact, case-sensitive title match; any other title, or a null item, takes the else
            // branch and passes the item as the dynamic form argument.
            if (item?.title == "Daily Health Screener") {
                val action = FormsFragmentDirections.actionFormsToDailyHealthScreener()
                source?.findNavController()?.navigate(action)
            } else {
                source?.findNavController()?.navigate(FormsFragmentDirections.actionFormsToDynamicForm(item))
            }
        }

        fun bindItem(item: Form) {
            this.item = item
            // Placeholders show when title or description is null.
            itemView.findViewById<TextView>(R.id.item_form_title).text = item.title ?: "Unknown Form"
            itemView.findViewById<TextView>(R.id.item_form_description).text = item.description ?: "Unknown Description"
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): FormViewHolder {

        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_form_item, parent, false)
        return FormViewHolder(
            v
        )
    }

    override fun getItemCount(): Int {
        return dataset.size
    }

    override fun onBindViewHolder(holder: FormViewHolder, position: Int) {
        holder.bindItem(dataset[position])
    }

}
