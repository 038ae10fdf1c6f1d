/*
 * Lists Firebase Storage references by name and opens a tapped file in another app. The adapter
 * keeps its own copy of the references, set at construction or by setDataset, and each
 * StorageViewHolder remembers the reference it shows. A tap asks Firebase for the file's download
 * URL and, once it arrives, starts an ACTION_VIEW intent with a MIME type chosen from the holder's
 * file type; a failure is only logged.
 */
package com.elronix.crisis.adapters

import android.content.Intent
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.google.firebase.storage.StorageReference
import com.elronix.crisis.R
import com.elronix.crisis.models.internal.FileType

class StorageAdapter(private val initialData: List<StorageReference>? = null) : androidx.recyclerview.widget.RecyclerView.Adapter<StorageAdapter.StorageViewHolder>() {

    companion object {
        private const val TAG = "StorageAdapter"
    }

    private var dataset: ArrayList<StorageReference> = ArrayList()

    init {
        if (initialData != null) {
            this.dataset.addAll(initialData)
        }
    }

    public fun setDataset(data: List<StorageReference>) {
        this.dataset.clear()
        this.dataset.addAll(data)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StorageViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_storage_item, parent, false)

        return StorageViewHolder(v)
    }

    override fun getItemCount() = dataset.size

    override fun onBindViewHolder(holder: StorageViewHolder, position: Int) {
        val item = dataset[position]
        holder.bindItem(item)
    }

    class StorageViewHolder(v: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(v), View.OnClickListener {
        private var item: StorageReference? = null
        /**
         * File category that picks the MIME type in onClick; when it is null, the intent carries
         * only the URL.
         */
        private var itemFileType: FileType? = null


        init {
            v.setOnClickListener(this)
        }


        fun bindItem(storageRef: StorageReference) {
            item = storageRef

            // StorageReference.name is the last segment of the path, so rows show file names
            // without their folders.
            itemView.findViewById<TextView>(R.id.item_storage_text_name).text = storageRef.name
        }

        override fun onClick(source: View?) {
            // The URL lookup is asynchronous, so the intent is built in the success listener; when
            // no reference is bound, nothing happens.
            item?.downloadUrl?.addOnSuccessListener { uri ->
                val openFileIntent = Intent(Intent.ACTION_VIEW)
                // Assigning flags replaces any flags set earlier rather than adding to them.
                openFileIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP

                when(itemFileType) {

                    FileType.IMAGE -> openFileIntent.setDataAndType(uri, "image/*")
                    FileType.VIDEO -> openFileIntent.setDataAndType(uri, "video/*")
                    FileType.TEXT -> openFileIntent.setDataAndType(uri, "text/*")
                    FileType.SPREADSHEET -> openFileIntent.setDataAndType(uri, "application/vnd.ms-excel")
                    FileType.PRESENTATION -> openFileIntent.setDataAndType(uri, "application/vnd.ms-powerpoint")
                    FileType.PDF -> openFileIntent.setDataAndType(uri, "application/pdf")

                    else -> openFileIntent.data = uri
                }

                itemView.context.startActivity(openFileIntent)

            }?.addOnFailureListener { e ->
                Log.e(TAG, "Exception getting firebase file URL: " + e.message)
            }
        }
    }
}
