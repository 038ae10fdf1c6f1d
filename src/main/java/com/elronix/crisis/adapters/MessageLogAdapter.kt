package com.elronix.crisis.adapters

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.firestore.DocumentReference
import com.hbb20.GThumb
import com.elronix.crisis.MobileNavigationDirections
import com.elronix.crisis.R
import com.elronix.crisis.extensions.toSimpleDateString
import com.elronix.crisis.managers.AppManager
import com.elronix.crisis.managers.UserManager
import com.elronix.crisis.models.MessageLog
import com.elronix.crisis.models.User
import com.elronix.crisis.models.Users
import com.elronix.crisis.models.getFullName

/**
 * [RecyclerView.Adapter] that lists [MessageLog] conversations.
 */
@Suppress("unused")
class MessageLogAdapter(private val initialData: List<MessageLog>? = null) :
    RecyclerView.Adapter<MessageLogAdapter.LogViewHolder>() {

    companion object {
        const val TAG = "MessageLogAdapter"
    }

    // Create reference to current User document
    private val currentUserRef = AppManager.getCurrentUserRef()
    /**
     * Rows live in this private list: the constructor and setDataset copy the given list into it,
     * so later changes to the caller's list are not shown until setDataset is called again.
     */
    private val dataset: ArrayList<MessageLog> = ArrayList()

    init {
        initialData?.let { dataset.addAll(it) }
    }

    /**
     * Passing null empties the list. notifyDataSetChanged redraws every row, because no per-item
     * changes are tracked.
     */
    fun setDataset(data: List<MessageLog>?) {
        dataset.clear()
        data?.let { dataset.addAll(it) }
        notifyDataSetChanged()
    }

    /**
     * [LogViewHolder] holds the views that display a single [MessageLog] and opens
     * the conversation when clicked.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    class LogViewHolder(
        v: View,
        private val currentUserRef: DocumentReference?
    ) : RecyclerView.ViewHolder(v), View.OnClickListener {
        private var item: MessageLog? = null
        private var usersList: List<User>? = null
        private var conversationTitle: String? = null

        init {
            // Set this as the onClick listener for this view.
            v.setOnClickListener(this)
        }

        /**
         * Binds the passed message item to this view holder and loads its users.
         */
        fun bindItem(item: MessageLog) {
            // The views are filled only in loadUIWithUsers: with no users when messageUsers is
            // null, and not at all when the users come back after this holder was bound to
            // another log.
            this.item = item

            item.messageUsers?.let {
                UserManager.getAllUsers(it) { users ->
                    if (this.item === item) loadUIWithUsers(users)
                }
            } ?: loadUIWithUsers(emptyList())
        }

        /**
         * Fills in the views once the users of the conversation are known.
         *
         * With exactly two users, the other user's avatar and name are shown unless the
         * conversation has a title. Otherwise the avatar is built from the title (or the
         * number of users) and the title falls back to the joined user names.
         */
        private fun loadUIWithUsers(users: List<User>) {
            usersList = users
            // A missing item or usersRead list counts as unread. Read state decides the text
            // colour of the title, date and last message.
            val isRead = item?.usersRead?.contains(currentUserRef) ?: false
            Log.e("TEST", "isRead = $isRead")
            // With exactly two users, the row shows the other participant; any other count is
            // treated as a group.
            if (users.count() == 2) {
                // The participant that is not the current user
                val otherUser = users.find { it.reference != currentUserRef }
                itemView.findViewById<GThumb>(R.id.message_log_avatar)
                    .loadThumbForName(
                        otherUser?.profilePicture,
                        otherUser?.firstName,
                        otherUser?.lastName
                    )

                itemView.findViewById<TextView>(R.id.message_log_title).apply {
                    // The title comes from the explicit conversation title first, then the other
                    // user's full name, then "Unknown User".
                    conversationTitle = item?.title ?: otherUser?.getFullName() ?: "Unknown User"
                    text = conversationTitle
                    if (isRead)
                        setTextColor(ContextCompat.getColor(context, R.color.textDarkFaded))
                    else
                        setTextColor(ContextCompat.getColor(context, R.color.textDark))
                }
            } else {
                val avatar = itemView.findViewById<GThumb>(R.id.message_log_avatar)
                val title = item?.title
                if (title != null) {
                    // A title of "Night Shift Team" splits into three words, and only "Night" and
                    // "Shift" are passed, as first and last name. A one-word or empty title takes
                    // the single-name branch.
                    val list = title.split(" ")
                    if (list.size >= 2) {
                        avatar.loadThumbForName("", list[0],list[1])
                    } else
                        avatar.loadThumbForName(null,item?.title)
                } else
                    avatar.loadThumbForName(null,users.size.toString())


                itemView.findViewById<TextView>(R.id.message_log_title).apply {
                    conversationTitle =
                        item?.title ?: users.joinToString(transform = { it.getFullName() })
                    text = conversationTitle
                    if (isRead)
                        setTextColor(ContextCompat.getColor(context, R.color.textDarkFaded))
                    else
                        setTextColor(ContextCompat.getColor(context, R.color.textDark))
                }
            }

            itemView.findViewById<TextView>(R.id.message_log_date).apply {
                // A missing timestamp leaves the date text empty.
                text = item?.latestTimestamp?.toDate()?.toSimpleDateString()
                if (isRead)
                    setTextColor(ContextCompat.getColor(context, R.color.textDarkFaded))
                else
                    setTextColor(ContextCompat.getColor(context, R.color.textDark))
            }

            itemView.findViewById<TextView>(R.id.message_log_last_message).apply {
                text = item?.lastMessage
                if (isRead)
                    setTextColor(ContextCompat.getColor(context, R.color.textDarkFaded))
                else
                    setTextColor(ContextCompat.getColor(context, R.color.textDark))
            }
        }

        /**
         * Opens the chat of this message log.
         */
        override fun onClick(source: View?) {
            // A click does nothing when the log has no document id.
            item?.documentReference?.id?.let {
                if (usersList != null) {
                    // The users are copied into Users, the type the chat navigation argument
                    // expects. Null is passed when the users have not loaded yet.
                    val userList = Users()
                    userList.addAll(usersList!!)
                    source?.findNavController()?.navigate(
                        MobileNavigationDirections.actionMainOpenChat(
                            it,
                            conversationTitle,
                            userList
                        )
                    )
                } else {
                    source?.findNavController()?.navigate(
                        MobileNavigationDirections.actionMainOpenChat(
                            it,
                            conversationTitle,
                            null
                        )
                    )
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LogViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_message_log_item, parent, false)
        // Every holder shares the reference read once when this adapter was built.
        return LogViewHolder(view, currentUserRef)
    }

    override fun getItemCount() = dataset.size

    override fun onBindViewHolder(holder: LogViewHolder, position: Int) {
        val item = dataset[position]
        holder.bindItem(item)
    }
}
