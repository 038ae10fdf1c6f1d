/*
 * Shows RepoInfo items in a RecyclerView, each as a list_storage_item row with the item's name and
 * a fixed folder icon. The adapter keeps its own ArrayList, filled from the optional constructor
 * list and replaced wholesale by setDataset, and onBindViewHolder passes the item at each position
 * to the holder's bindItem.
 */
package com.elronix.crisis.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.elronix.crisis.R
import com.elronix.crisis.models.RepoInfo

class RepoInfoAdapter(private val initialData: List<RepoInfo>? = null) : androidx.recyclerview.widget.RecyclerView.Adapter<RepoInfoAdapter.RepoInfoViewHolder>() {

    companion object {
        private const val TAG = "FolderAdapter"
    }

    /**
     * Owned copy of the rows; getItemCount and onBindViewHolder read only this list, so later
     * changes to a caller's list are not seen until setDataset is called again.
     */
    private var dataset: ArrayList<RepoInfo> = ArrayList()

    init {
        if (initialData != null) {
            this.dataset.addAll(initialData)
        }
    }

    /**
     * Replaces all rows and redraws every visible one; an empty list clears the view.
     */
    public fun setDataset(data: List<RepoInfo>) {
        this.dataset.clear()
        this.dataset.addAll(data)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RepoInfoViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_storage_item, parent, false)

        return RepoInfoViewHolder(v)
    }

    override fun getItemCount() = dataset.size

    override fun onBindViewHolder(holder: RepoInfoViewHolder, position: Int) {
        val item = dataset[position]
        holder.bindItem(item)
    }

    class RepoInfoViewHolder(v: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(v), View.OnClickListener {
        private var item: RepoInfo? = null

        init {
            v.setOnClickListener(this)
        }

        fun bindItem(repoInfo: RepoInfo) {
            item = repoInfo

            itemView.findViewById<TextView>(R.id.item_storage_text_name).text = repoInfo.itemName

            itemView.findViewById<ImageView>(R.id.item_storage_image).setImageResource(R.drawable.icon_file_folder)
        }

        override fun onClick(source: View?) {

        }
    }
}
