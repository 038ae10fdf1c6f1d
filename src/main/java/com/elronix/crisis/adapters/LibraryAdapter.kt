/*
 * Shows storage items in a RecyclerView and routes taps by file type. Folders navigate to the
 * library screen for the folder's path, and videos whose names contain .mov ask storage for a
 * download URL and open it in an external app through an ACTION_VIEW intent. Everything else opens
 * FileViewerActivity with the storage path and name as extras. Each holder keeps the item it was
 * last bound to, and onClick, onLongClick and the URL callback all read it.
 */
package com.elronix.crisis.adapters

import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItems
import com.google.firebase.storage.StorageReference
import com.elronix.crisis.MobileNavigationDirections
import com.elronix.crisis.R
import com.elronix.crisis.extensions.hideLoading
import com.elronix.crisis.extensions.showLoading
import com.elronix.crisis.managers.AppManager
import com.elronix.crisis.managers.LibraryManager
import com.elronix.crisis.models.internal.FileType
import com.elronix.crisis.models.internal.LibraryItem
import com.elronix.crisis.ui.library.FileViewerActivity

class LibraryAdapter(private val initialData: List<LibraryItem>? = null) :
    RecyclerView.Adapter<LibraryAdapter.LibraryItemViewHolder>() {

    /**
     * Filled with copied elements, so the caller's list can change without touching the adapter.
     */
    private var dataset = mutableListOf<LibraryItem>()

    init {
        if (initialData != null) {
            dataset.addAll(initialData)
        }
    }

    /**
     * Replaces all entries and redraws every row; unlike the form adapter, this method takes no
     * null.
     */
    fun setDataset(data: List<LibraryItem>){
        dataset.clear()
        dataset.addAll(data)
        notifyDataSetChanged()
    }

    companion object {
        private const val TAG = "LibraryAdapter"
    }

    class LibraryItemViewHolder(v: View) : RecyclerView.ViewHolder(v),
        View.OnClickListener, View.OnLongClickListener {

        private var item: LibraryItem? = null

        init {
            v.setOnClickListener(this)
            v.setOnLongClickListener(this)
        }

        override fun onClick(source: View?) {
            // Rows without a storage reference ignore taps entirely.
            if (item?.storageReference != null) {

                Log.e("TEST", "ITEM FILE TYPE = " + item?.fileType)

                when (item!!.fileType) {
                    FileType.FOLDER -> {
                        val action = MobileNavigationDirections.actionMainOpenLibrary(item?.storageReference?.path)
                        source?.findNavController()?.navigate(action)
                    }
                    FileType.VIDEO -> {
                        // Case-insensitive match on the file name, so CLIP.MOV matches. The return
                        // ends onClick right after the URL request starts, and that request
                        // completes later.
                        if (item?.storageReference?.name?.contains(".mov", ignoreCase = true) == true) {
                            streamUrlExternally(itemView.context, item?.storageReference!!)
                            return
                        } else {
                            openInInternalFileViewer()
                        }
                    }
                    else -> {
                        openInInternalFileViewer()
                    }
                }
            }
        }

        /**
         * Path and name travel as string extras under these keys; a missing reference puts null
         * values.
         */
        private fun openInInternalFileViewer() {
            val intent = Intent(itemView.context, FileViewerActivity::class.java)
            intent.putExtra("STORAGE_REF_PATH", item?.storageReference?.path)
            intent.putExtra("FILE_TITLE", item?.storageReference?.name)
            itemView.context.startActivity(intent)
        }

        /**
         * Returns true in every case, so the long press counts as handled even when no dialog is
         * shown to non-admins.
         */
        override fun onLongClick(v: View?): Boolean {

            if (AppManager.isAdmin()) {
                MaterialDialog(itemView.context).show {

                    title(text = item?.storageReference?.name ?: "File")

                    // The choice is matched by its label text, so these strings and the
                    // comparisons below must stay identical. Open reuses onClick with the
                    // long-pressed view.
                    listItems(items = listOf("Open", "Download"),
                        selection = {_, _, text ->
                        if (text == "Open") {
                            onClick(v)
                        } else if (text == "Download") {
                            // Passes the item's storage reference, which may be null.
                            LibraryManager.startLocalDownload(context = itemView.context, itemStorageRef = item?.storageReference)
                        }
                    })
                }
            }

            return true
        }

        /**
         * Shows a loading indicator before the asynchronous URL lookup, and both the success and
         * failure listeners hide it again.
         */
        private fun streamUrlExternally(context: Context, storageRef: StorageReference) {

            context.showLoading()

            storageRef.downloadUrl.addOnSuccessListener {
                context.hideLoading()
                val intent = Intent(Intent.ACTION_VIEW)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                when (item?.fileType) {
                    FileType.IMAGE -> intent.setDataAndType(it, "image/*")
                    FileType.VIDEO -> intent.setDataAndType(it, "video/*")
                    FileType.TEXT -> intent.setDataAndType(it, "text/*")
                    FileType.SPREADSHEET -> intent.setDataAndType(it, "application/vnd.ms-excel")
                    FileType.PRESENTATION -> intent.setDataAndType(it, "application/vnd.ms-powerpoint")
                    FileType.PDF -> intent.setDataAndType(it, "application/pdf")
                    else -> intent.data = it
                }
                context.startActivity(intent)
            }.addOnFailureListener{
                itemView.context.hideLoading()
                Log.e(TAG, "Exception getting firebase file URL: ${it.message}")
            }
        }

        fun bindItem(libraryItem: LibraryItem) {
            item = libraryItem
            if (libraryItem.storageReference != null) {
                // Get reference to library icon image
                val imageView = itemView.findViewById<ImageView>(R.id.item_storage_image)

                // Set icon based on type
                when (libraryItem.fileType) {
                    FileType.IMAGE -> imageView.setImageResource(R.drawable.icon_file_image)
                    FileType.VIDEO -> imageView.setImageResource(R.drawable.icon_file_video)
                    FileType.TEXT -> imageView.setImageResource(R.drawable.icon_file_word)
                    FileType.PRESENTATION -> imageView.setImageResource(R.drawable.icon_file_powerpoint)
                    FileType.SPREADSHEET -> imageView.setImageResource(R.drawable.icon_file_excel)
                    FileType.PDF -> imageView.setImageResource(R.drawable.icon_file_pdf)
                    FileType.FOLDER -> imageView.setImageResource(R.drawable.icon_file_folder)
                    else -> imageView.setImageResource(R.drawable.icon_file_blank)
                }

                // Shown only for rows with a storage reference; Unknown File is the fallback when
                // the name is null.
                itemView.findViewById<TextView>(R.id.item_storage_text_name).text = libraryItem.storageReference?.name ?: "Unknown File"
            }
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): LibraryItemViewHolder {

        // attachToRoot is false because the RecyclerView adds the row to its parent itself.
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_storage_item, parent, false)
        return LibraryItemViewHolder(v)
    }

    override fun getItemCount(): Int {
        return dataset.size
    }

    override fun onBindViewHolder(holder: LibraryItemViewHolder, position: Int) {
        holder.bindItem(dataset[position])
    }

}
