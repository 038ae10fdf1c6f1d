/*
 * Shows a list of users as contact rows in a RecyclerView, in one of three modes: a picker when a
 * SelectionTracker is assigned to tracker, an audio-call roster when isAgoraAudioCall is true, or
 * a plain list that can add chat, call and video buttons when isTeamFragment is true. The adapter
 * keeps its own copy of the users; setDataset replaces it and getUser reads it by row. Item ids
 * equal row positions, and MyItemKeyProvider and MyItemDetailsLookup turn those ids and touch
 * points back into rows for the selection library. Muted call participants are kept as id strings,
 * and each change to them redraws every row.
 */
package com.elronix.crisis.adapters

import android.content.Intent
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.NavController
import androidx.navigation.findNavController
import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.selection.ItemKeyProvider
import androidx.recyclerview.selection.SelectionTracker
import androidx.recyclerview.widget.RecyclerView
import com.hbb20.GThumb
import com.elronix.crisis.MobileNavigationDirections
import com.elronix.crisis.R
import com.elronix.crisis.managers.AppManager
import com.elronix.crisis.managers.ChatManager
import com.elronix.crisis.models.User
import com.elronix.crisis.models.Users
import com.elronix.crisis.models.getContactName
import com.elronix.crisis.models.internal.RollcallUser
import com.elronix.crisis.ui.contacts.ProfileFragment
import com.elronix.crisis.utils.DialogHelper

/**
 * The flags are nullable, and null is read as false everywhere (== true or ?: false). initialData
 * is copied into dataset once, in init.
 */
class UserAdapter(
    private val initialData: List<User>? = null,
    private val isTeamFragment: Boolean? = false,
    private val teamNavController: NavController? = null,
    private val isAgoraAudioCall: Boolean? = false
) : RecyclerView.Adapter<UserAdapter.ContactViewHolder>() {
    /**
     * The adapter's own list: lists passed in are copied, so later changes to them only show after
     * another setDataset call.
     */
    private var dataset = ArrayList<User>()

    //keeps track of the selections
    var tracker: SelectionTracker<Long>? = null
    /**
     * Holds agoraID values as strings, matched against user.agoraID.toString() in
     * onBindViewHolder; addMutedAgoraId keeps it free of duplicates.
     */
    private val mutedAgoraIds = ArrayList<String>()

    init {
        // Stable ids are required for recyclerView.findViewHolderForItemId in MyItemKeyProvider,
        // which returns null when the adapter has none.
        setHasStableIds(true)
        initialData?.also { dataset.addAll(it) }
    }

    //replaces the dataset and notifies the change
    fun setDataset(data: List<User>) {
        // The data is copied, and every row is redrawn because positions, and so ids, may now
        // point at other users. Selection keys are positions too, so the picked users are
        // selected again at their new rows, and dropped when they are no longer listed.
        val picked = tracker?.selection?.map { dataset[it.toInt()] }
        // Cleared first so that no old key stays on a row that now shows a different user.
        tracker?.clearSelection()
        dataset.clear()
        dataset.addAll(data)
        notifyDataSetChanged()
        picked?.forEach { user ->
            val row = dataset.indexOf(user)
            if (row != -1) tracker?.select(row.toLong())
        }
    }

    /**
     * Reads by row index, so a position outside the dataset throws.
     */
    fun getUser(position: Int): User = dataset[position]

    /**
     * Adding an id that is already present is ignored and causes no redraw; otherwise every row is
     * redrawn, because the adapter does not track which row shows that id.
     */
    fun addMutedAgoraId(id: String) {
        if (!mutedAgoraIds.contains(id)) {
            mutedAgoraIds.add(id)
            notifyDataSetChanged()
        }
    }

    /**
     * Removing an id that is not present does nothing.
     */
    fun removeMutedAgoraId(id: String) {
        if (mutedAgoraIds.contains(id)) {
            mutedAgoraIds.remove(id)
            notifyDataSetChanged()
        }
    }

    /**
     * With SCOPE_MAPPED, the selection library may ask for the key or position of any item.
     * getPosition finds only rows that currently have a view holder; other keys return
     * NO_POSITION.
     */
    class MyItemKeyProvider(private val recyclerView: RecyclerView) :
        ItemKeyProvider<Long>(SCOPE_MAPPED) {


        override fun getKey(position: Int): Long? {
            // Returns the adapter's item id, which is the position, or null when no adapter is
            // attached.
            return recyclerView.adapter?.getItemId(position)
        }

        override fun getPosition(key: Long): Int {
            val viewHolder = recyclerView.findViewHolderForItemId(key)
            return viewHolder?.layoutPosition ?: RecyclerView.NO_POSITION
        }

    }

    /**
     * Finds the row under a touch. A touch between rows or outside them returns null, which the
     * library treats as touching no item.
     */
    class MyItemDetailsLookup(private val recyclerView: RecyclerView) :
        ItemDetailsLookup<Long>() {
        override fun getItemDetails(event: MotionEvent): ItemDetails<Long>? {
            val view = recyclerView.findChildViewUnder(event.x, event.y)
            if (view != null) {
                // Every child is a ContactViewHolder, because onCreateViewHolder creates no other
                // type.
                return (recyclerView.getChildViewHolder(view) as ContactViewHolder)
                    .getItemDetails()
            }
            return null
        }
    }

    /**
     * bindItem stores the user and mode flags, and onClick reads them later, so a tap acts on
     * whatever was last bound to this reused row.
     */
    class ContactViewHolder(
        v: View,
        private val isTeamFragment: Boolean? = false,
        val teamNavController: NavController? = null
    ) :
        RecyclerView.ViewHolder(v), View.OnClickListener{
        private var item: User? = null
        private var isInUserPickerMode = false
        private var isAgoraAudioCall = false
        private var isMuted = false

        init {
            // The whole row and, once bound, the thumbnail both lead to onClick.
            v.setOnClickListener(this)
        }

        fun getItemDetails(): ItemDetailsLookup.ItemDetails<Long> {
            return object : ItemDetailsLookup.ItemDetails<Long>() {
                /**
                 * adapterPosition can be NO_POSITION while adapter updates are still pending.
                 */
                override fun getPosition(): Int = adapterPosition
                override fun getSelectionKey(): Long = itemId
                override fun inSelectionHotspot(e: MotionEvent): Boolean {
                    /**
                     * The whole contact item counts as the selection hot spot
                     */
                    return true
                }
            }
        }

        /**
         * In audio-call mode the name is drawn in light text on a transparent row, then turns red
         * when the user is muted. The host's name gets " (Host)" appended when the user's agoraID
         * equals the manager's hostAgoraId.
         */
        fun bindItem(
            user: User,
            isActivated: Boolean = false,
            isInUserPickerMode: Boolean = false,
            isAgoraAudioCall: Boolean = false,
            isAudioCallUserMuted: Boolean = false
        ) {
            item = user
            this.isInUserPickerMode = isInUserPickerMode
            this.isAgoraAudioCall = isAgoraAudioCall
            this.isMuted = isAudioCallUserMuted

            // The row shows its selection through its activated state.
            itemView.isActivated = isActivated

            itemView.findViewById<GThumb>(R.id.list_contact_gthumb).also { gThumbView ->
                gThumbView.loadThumbForName(user.profilePicture, user.firstName, user.lastName)
                gThumbView.setOnClickListener(this)
            }
            itemView.findViewById<TextView>(R.id.list_contact_text_name).also {

                it.text = user.getContactName()
                if(isAgoraAudioCall) {
                    it.setTextColor(ContextCompat.getColor(it.context, R.color.textLight))
                    itemView.findViewById<LinearLayout>(R.id.list_contact_root).also {
                        it.background = ContextCompat.getDrawable(it.context, R.color.transparent)
                    }
                    // Runs after the light colour is set, so red wins for muted users.
                    if (isMuted) {
                        it.setTextColor(ContextCompat.getColor(it.context, R.color.colorRed))
                    }
                    if (AppManager.agoraManager?.hostAgoraId == user.agoraID) {
                        it.text = user.getContactName() + " (Host)"
                    }
                }
            }
            itemView.findViewById<View>(R.id.list_contact_avatar_audio_mute_view).also {
                // INVISIBLE keeps the icon's space in the layout, so rows do not shift when a
                // user's mute state changes.
                it.visibility = if (isAgoraAudioCall && isMuted) View.VISIBLE else View.INVISIBLE
            }
            // A status not in the four named colours falls back to black. The indicator is shown
            // only for the roll call type "Roll Call" and is removed from the layout otherwise.
            if (user is RollcallUser) {
                itemView.findViewById<View>(R.id.list_contacts_view_status_indicator).also { view ->

                    view.background = when (user.status) {
                        "yellow" -> ContextCompat.getDrawable(
                            view.context,
                            R.drawable.round_yellow
                        )
                        "red" -> ContextCompat.getDrawable(
                            view.context,
                            R.drawable.round_red
                        )
                        "black" -> ContextCompat.getDrawable(
                            view.context,
                            R.drawable.round_black
                        )
                        "green" -> ContextCompat.getDrawable(
                            view.context,
                            R.drawable.round_green
                        )
                        else -> ContextCompat.getDrawable(view.context, R.drawable.round_black)
                    }
                    view.visibility =
                        if (user.rollcallType == "Roll Call") View.VISIBLE else View.GONE
                }
            }

            // The button listeners capture the user bound now, and each new bind replaces them.
            if (isTeamFragment == true) {
                itemView.findViewById<LinearLayout>(R.id.list_contact_layout_team_actions).also {
                    it.visibility = View.VISIBLE
                }
                itemView.findViewById<ImageButton>(R.id.team_button_chat).also{
                    it.setOnClickListener {
                        openOneOnOneChat(user)
                    }
                }
                itemView.findViewById<ImageButton>(R.id.team_button_call).also {
                    it.setOnClickListener { ProfileFragment.startVoipCall(it.context, user) }
                }
                itemView.findViewById<ImageButton>(R.id.team_button_video).also {
                    it.setOnClickListener { ProfileFragment.startVideoCall(it.context, user) }
                }
            }
        }

        /**
         * Gets the current user asynchronously, then finds or creates a conversation for the pair.
         * A failure shows the returned message, or a fixed one when it is null. Success opens the
         * chat through teamNavController with the conversation id and both users, and does nothing
         * when that controller is null.
         */
        private fun openOneOnOneChat(user: User) {
            AppManager.getCurrentUser {
                val users = listOf(user, it!!)
                ChatManager.findConversationFallbackCreateNew(users, null) { log, errorMessage ->
                    if (log == null) {
                        DialogHelper.showError(
                            itemView.context,
                            errorMessage ?: "Failed to create new chat group."
                        )
                    } else {
                        val finalUsers = Users().also { it.addAll(users) }
                        val action = MobileNavigationDirections.actionMainOpenChat(
                            log.documentReference?.id!!,
                            null,
                            finalUsers
                        )
                        teamNavController?.navigate(action)
                    }
                }
            }
        }

        /**
         * There are three cases. Normally a tap opens the profile, but only when the user has a
         * reference path. In a call, a tap broadcasts "AUDIO_CALL_USER_TAPPED" with AGORA_ID set
         * to the string of agoraID, which is "null" when that id is null. In picker mode outside a
         * call this method does nothing, and the tracker handles selection.
         */
        override fun onClick(v: View?) {
            if (!isInUserPickerMode && !isAgoraAudioCall) {
                val action = item?.reference?.path?.let {
                    MobileNavigationDirections.actionMainOpenProfile(it)
                }
                action?.also {
                    v?.findNavController()?.navigate(it)
                }
            } else if (isAgoraAudioCall) {
                val intent = Intent("AUDIO_CALL_USER_TAPPED")
                intent.putExtra("AGORA_ID", item?.agoraID.toString())
                itemView.context.applicationContext.also {
                    LocalBroadcastManager.getInstance(it).sendBroadcast(intent)
                }
            }
        }
    }

    /**
     * Each holder receives the adapter's team flag and nav controller.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContactViewHolder {
        return ContactViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.list_contact_users_item, parent, false
            ), isTeamFragment = isTeamFragment, teamNavController = teamNavController
        )
    }

    override fun getItemCount(): Int = dataset.size

    /**
     * With a tracker, the row is bound in picker mode with its selected state, and the call and
     * mute flags keep their false defaults. Without one, the mute state is looked up only in a
     * call. Example: a call with mutedAgoraIds ["42"] and a user whose agoraID prints as 42 gives
     * isUserMuted true, so the name is red and the mute icon shows.
     */
    override fun onBindViewHolder(holder: ContactViewHolder, position: Int) {
        val user = dataset[position]
        tracker?.also {
            holder.bindItem(user, it.isSelected(position.toLong()), true)
        } ?: run {

            val isUserMuted = if (isAgoraAudioCall == true) {
                mutedAgoraIds.contains(user.agoraID.toString())
            } else {
                false
            }
            Log.e("TEST", "isUserMuted = ${isUserMuted}")

            holder.bindItem(user, false, false, this.isAgoraAudioCall ?: false, isUserMuted)
        }

    }

    /**
     * The item id is the position, so a selection key is a row index. onBindViewHolder relies on
     * this when it passes isSelected(position.toLong()); setDataset moves the keys to the picked
     * users' new rows.
     */
    override fun getItemId(position: Int): Long = position.toLong()

}
