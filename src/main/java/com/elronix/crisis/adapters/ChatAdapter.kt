package com.elronix.crisis.adapters

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.widget.ContentLoadingProgressBar
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.hbb20.GThumb
import com.elronix.crisis.R
import com.elronix.crisis.extensions.toChatDateSpacerString
import com.elronix.crisis.extensions.toChatMessageTimestampString
import com.elronix.crisis.managers.AppManager
import com.elronix.crisis.managers.ImageManager
import com.elronix.crisis.managers.UserManager
import com.elronix.crisis.models.Message
import java.util.Calendar
import java.util.Date

/**
 * A simple [RecyclerView.Adapter] that loads in an array of [Message]s, that uses
 * the [ChatViewHolder] class to describe an item view and store view references.
 */
class ChatAdapter(
    private val initialData: List<Message>? = null
) : RecyclerView.Adapter<ChatAdapter.ChatViewHolder>() {

    /**
     * Filled with initialData once, when the adapter is built, so getItemCount counts those rows
     * from the start.
     */
    private var dataset = arrayListOf<Message>()

    init {
        if (initialData != null) {
            dataset.addAll(initialData)
        }
    }

    /**
     * Reset the data in the adapter and notify the UI.
     */
    fun setDataset(data: List<Message>) {
        // Replaces the whole contents; with no per-item diff, notifyDataSetChanged makes every
        // visible row rebind.
        dataset.clear()
        dataset.addAll(data)
        notifyDataSetChanged()
    }

    /**
     * Create a new view holder with a view to use & pass the view up to the constructor.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChatViewHolder {
        val v: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_chat_item, parent, false)
        return ChatViewHolder(v)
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
    override fun onBindViewHolder(holder: ChatViewHolder, position: Int) {
        // The first row and any row after a message with no timestamp get null here, which makes
        // bindItem always show the date spacer.
        val previousMessageDate: Date? = if (position != 0) { // If not the first item...
            dataset[position - 1].timeStamp?.toDate() // Get the previous date so we can compare whether to display the date spacer
        } else {
            null
        }

        holder.bindItem(dataset[position], previousMessageDate)
    }

    /**
     * Custom RecyclerView.ViewHolder for the chat adapter.
     */
    class ChatViewHolder constructor(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {

        private var item: Message? = null
        lateinit var imageLoadingView: ContentLoadingProgressBar

        init {
            // Clickable call back.
            // The RecyclerView.ViewHolder is what manages click events and therefore
            // to bind the chat view to a function, you implement `onClick` below.
            v.setOnClickListener(this)
        }

        /**
         * Holders are recycled, so every view state that varies between messages is set again here
         * rather than relying on the layout defaults.
         */
        fun bindItem(chatMessage: Message, prevMessageTs: Date?) {
            item = chatMessage

            // BIND THE DATA
            val isSentByMe = chatMessage.fromID == AppManager.currentUserRef
            itemView.findViewById<CardView>(R.id.chat_card).apply {
                if (isSentByMe) {
                    setCardBackgroundColor(ContextCompat.getColor(this.context, R.color.colorPrimary))
                } else {
                    setCardBackgroundColor(ContextCompat.getColor(this.context, R.color.colorDisabled))
                }
            }

            itemView.findViewById<TextView>(R.id.chat_text_message).text = chatMessage.message

            // Hidden and cleared first so a recycled row never shows the previous message's image
            // or spinner; a load still running for that message is cancelled.
            imageLoadingView = itemView.findViewById(R.id.chat_image_loading_bar)
            imageLoadingView.visibility = View.GONE

            val imageView = itemView.findViewById<ImageView>(R.id.chat_image)
            Glide.with(imageView.context).clear(imageView)
            imageView.setImageDrawable(null)

            // The spinner stays visible until a URL comes back; when the callback gives null it is
            // never hidden. A URL that comes back after the row was bound to another message is
            // dropped.
            if (chatMessage.isImage) {
                imageLoadingView.visibility = View.VISIBLE
                imageLoadingView.show()

                val ref = chatMessage.getImageReference()
                if (ref != null) {
                    ImageManager.getImageUrl(ref, { url ->
                        if (url != null && item === chatMessage) {
                            // Load the image using Glide
                            Glide.with(imageView.context)
                                .load(url)
                                .into(imageView)

                            imageLoadingView.hide()
                        }
                    })
                }
            }

            // Avatars are only updated when the sender is known; the callback runs once the user
            // lookup finishes.
            if (chatMessage.fromID != null) {
                UserManager.getCachedUser(chatMessage.fromID!!) { user ->
                    // Show the sender's avatar on the matching side of the message
                    itemView.findViewById<GThumb>(R.id.chat_other_user_avatar_gthumb).apply {
                        // My messages show the avatar on my side and hide the other one, so
                        // exactly one of the two thumbnails is visible per row.
                        if (isSentByMe) {
                            visibility = View.GONE
                        } else {
                            loadThumbForName(user?.profilePicture, user?.firstName, user?.lastName)
                            visibility = View.VISIBLE
                        }
                    }
                    itemView.findViewById<GThumb>(R.id.chat_my_avatar_gthumb).apply {
                        if (isSentByMe) {
                            loadThumbForName(user?.profilePicture, user?.firstName, user?.lastName)
                            visibility = View.VISIBLE
                        } else {
                            visibility = View.GONE
                        }
                    }
                }
            }

            // Falls back to "Unknown Time" when the message has no timestamp.
            itemView.findViewById<TextView>(R.id.chat_text_message_time).text =
                chatMessage.timeStamp?.toDate()?.toChatMessageTimestampString() ?: "Unknown Time"

            val thisTimeStamp = chatMessage.timeStamp?.toDate()
            itemView.findViewById<TextView>(R.id.chat_text_time).apply {
                text = thisTimeStamp?.toChatDateSpacerString() ?: "Unknown Date"

                // A spacer is shown on a new day. For example, 23:59 then 00:01 the next day gives
                // different day-of-year values, so the spacer appears.
                visibility = if (prevMessageTs == null) { // If there is no previous message date...
                    View.VISIBLE // Always show the date spacer
                } else {
                    if (thisTimeStamp != null) {
                        // Compare the day of year from the previous and next chat messages
                        val calendar = Calendar.getInstance()

                        calendar.time = thisTimeStamp
                        val thisDay = calendar.get(Calendar.DAY_OF_YEAR)

                        calendar.time = prevMessageTs
                        val prevDay = calendar.get(Calendar.DAY_OF_YEAR)

                        if (thisDay != prevDay) { // Check if the days aren't equal and therefore is a new day...
                            View.VISIBLE
                        } else {
                            View.GONE // Is the same day, do not show the time so it is not spammy
                        }
                    } else {
                        Log.e("TEST", "NO CHAT MESSAGE TIMESTAMP FOUND!!!")
                        // Keeps whatever visibility the recycled view last had.
                        visibility // Leave the visibility unchanged
                    }
                }
            }
        }

        override fun onClick(source: View?) {
            Log.e("TEST", "Chat message clicked!")
        }
    }
}
