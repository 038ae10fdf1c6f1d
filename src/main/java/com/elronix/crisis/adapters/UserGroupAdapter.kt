/*
 * Shows teams in a RecyclerView and turns taps into either row selection or navigation. The host
 * fills it with setDataset and may attach a SelectionTracker<Long> through setTracker.
 * MyItemDetailsLookup maps a touch to the TeamViewHolder under it, and that holder reports its
 * position as the selection key. Every bind reads the tracker and passes the row's selected state
 * and the mode to bindItem, which is why setTracker rebinds all rows.
 */
package com.elronix.crisis.adapters

import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.navigation.findNavController
import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.selection.SelectionTracker
import androidx.recyclerview.widget.RecyclerView
import com.elronix.crisis.MobileNavigationDirections
import com.elronix.crisis.R
import com.elronix.crisis.models.UserGroup

/**
 * Lists teams. With a tracker set, rows are selectable and a tap does not open the team; otherwise
 * a tap opens the team's users.
 */
class UserGroupAdapter : RecyclerView.Adapter<UserGroupAdapter.TeamViewHolder>() {
    /**
     * Setting the dataset copies the given list, so later changes to the caller's list show only
     * after another setDataset.
     */
    private var dataset = ArrayList<UserGroup>()

    //keeps track of the selections
    private var tracker: SelectionTracker<Long>? = null

    init {
        // Item ids are positions; UserAdapter.MyItemKeyProvider looks holders up by them.
        setHasStableIds(true)
    }

    //replaces the dataset and notifies the change
    fun setDataset(data: List<UserGroup>) {
        dataset.clear()
        dataset.addAll(data)
        notifyDataSetChanged()
    }

    /**
     * Reads the current dataset; a position outside 0 until itemCount throws.
     */
    fun getUserGroup(position: Int): UserGroup = dataset[position]

    fun setTracker(tracker: SelectionTracker<Long>?) {
        this.tracker = tracker
        notifyDataSetChanged()
    }

    class MyItemDetailsLookup(private val recyclerView: RecyclerView) :
        ItemDetailsLookup<Long>() {
        override fun getItemDetails(event: MotionEvent): ItemDetails<Long>? {
            val view = recyclerView.findChildViewUnder(event.x, event.y)
            // A touch over empty space finds no child, and null tells the selection library that
            // no item is there. The cast holds as long as the RecyclerView uses this adapter,
            // which only creates TeamViewHolder.
            if (view != null) {
                return (recyclerView.getChildViewHolder(view) as TeamViewHolder).getItemDetails()
            }
            return null
        }
    }

    class TeamViewHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {
        private var item: UserGroup? = null
        private var isInSelectionMode = false

        init {
            v.setOnClickListener(this)
        }

        fun getItemDetails(): ItemDetailsLookup.ItemDetails<Long> {
            return object : ItemDetailsLookup.ItemDetails<Long>() {
                override fun getPosition(): Int = adapterPosition
                override fun getSelectionKey(): Long = itemId
                // The whole row counts as the selection hot spot.
                override fun inSelectionHotspot(e: MotionEvent): Boolean = true
            }
        }

        fun bindItem(team: UserGroup, isActivated: Boolean = false, isInSelectionMode: Boolean = false) {
            item = team
            this.isInSelectionMode = isInSelectionMode
            itemView.findViewById<View>(R.id.team_item_layout_root).isActivated = isActivated
            itemView.findViewById<TextView>(R.id.team_item_text_name).text = team.name
        }

        /**
         * Opens the team's users, outside selection mode and only for a team with a reference.
         */
        override fun onClick(v: View?) {
            if (isInSelectionMode) return
            val team = item ?: return
            val teamRef = team.reference ?: return
            // Navigation arguments carry strings, so member references become their paths; a team
            // with no users list passes an empty array.
            val userRefPaths = team.users?.map { it.path }?.toTypedArray() ?: arrayOf()
            val action = MobileNavigationDirections.actionMainOpenTeamUsers(teamRef.path, team.name ?: "", userRefPaths)
            v?.findNavController()?.navigate(action)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TeamViewHolder {
        return TeamViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.list_team_item, parent, false)
        )
    }

    override fun getItemCount(): Int = dataset.size

    override fun onBindViewHolder(holder: TeamViewHolder, position: Int) {
        val team = dataset[position]
        // also returns the non-null tracker, so the elvis branch binds with the defaults (not
        // activated, not in selection mode) only when no tracker is set. Example: with row 3
        // selected, isSelected(3L) is true and that row is drawn activated.
        tracker?.also {
            holder.bindItem(team, it.isSelected(position.toLong()), true)
        } ?: holder.bindItem(team)
    }

    // The item id is the position, so a selection key is a row index (see TeamsContactsFragment.selectedTeams).
    override fun getItemId(position: Int): Long = position.toLong()
}
