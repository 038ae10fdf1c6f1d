/*
 * Hosts a users tab and a teams tab in a ViewPager2 and merges what is picked in both into one
 * list of users. The two child fragments are built in onCreateView from the constructor's
 * selection and filter settings, so getSelectedUsers sees nothing before the view exists. Selected
 * teams are expanded into distinct user references, optionally minus the current user, and loaded
 * through UserManager. They are then appended to the directly selected users, with duplicates
 * dropped by email, and the result is delivered through a callback that may run after the method
 * returns.
 */
package com.elronix.crisis.ui.contacts

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.google.firebase.firestore.DocumentReference
import com.elronix.crisis.R
import com.elronix.crisis.adapters.GenericSlidePagerAdapter
import com.elronix.crisis.managers.AppManager
import com.elronix.crisis.managers.UserManager
import com.elronix.crisis.models.User
import com.elronix.crisis.ui.BaseFragment

/**
 * isFilterOutSelf is compared with == true, so a null value behaves like false. The same value is
 * also passed to UserContactsFragment.
 */
class ContactsPagerFragment(
    private val isSelectionMode : Boolean = false,
    private val customFilterList : List<User>? = null,
    private val isFilterOutSelf: Boolean? = true
) : BaseFragment() {
    private lateinit var viewPager : ViewPager2
    private var userFragment : UserContactsFragment? = null
    private var teamsFragment : TeamsContactsFragment? = null

    private val TAG = "ContactsPager"

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.fragment_contacts_pager, container, false)

        userFragment = UserContactsFragment(isSelectionMode, customFilterList = customFilterList, isFilterOutSelf = isFilterOutSelf)
        teamsFragment = TeamsContactsFragment(isSelectionMode)

        // The order of this list fixes the tab positions, and the mediator's titles for positions
        // 0 and 1 depend on it.
        val fragmentList: List<Fragment> = listOf(userFragment!!, teamsFragment!!)

        val pagerAdapter = GenericSlidePagerAdapter(
            this,
            fragmentList.size, // Number of tabs
            fragmentList // List of fragments for each tab
        )
        viewPager = view.findViewById<ViewPager2>(R.id.contacts_pager).apply {
            adapter = pagerAdapter
        }

        val tabLayout = view.findViewById<TabLayout>(R.id.contacts_tab_layout)

        TabLayoutMediator(tabLayout, viewPager) { tab, position ->
            // Provide tab titles based on the position
            when (position) {
                0 -> tab.text = "Users"
                1 -> tab.text = "Teams"
            }
        }.attach()

        return view
    }

    /**
     * If teamsFragment or its selectedTeams is null, the let block is skipped and the callback is
     * not invoked.
     */
    fun getSelectedUsers(callback: (List<User>) -> Unit) {
        val selectedUsers = mutableListOf<User>()

        // Add selected users from UserContactsFragment
        userFragment?.selectedUsers?.let { selectedUsers.addAll(it) }

        // Add the users of the selected teams from TeamsContactsFragment
        teamsFragment?.selectedTeams?.let {
            if(it.size > 0){

                val userRefs = mutableListOf<DocumentReference>()
                // The contains check keeps each reference once across teams. Two teams that both
                // list reference A yield a single A.
                it.forEach{team ->
                    team.users?.forEach{userRef ->
                        if(!userRefs.contains(userRef)){
                            userRefs.add(userRef)
                        }
                    }
                }

                if(isFilterOutSelf == true){
                    // filter the current user out if they are a part of this list
                    AppManager.getCurrentUserRef()?.apply {
                        // Since the list was deduplicated above, removing the first match takes
                        // the current user out entirely.
                        if(userRefs.contains(this)){
                            userRefs.remove(this)
                        }
                    }
                }

                UserManager.getAllUsers(userRefs) { users ->
                    for(user in users){
                        // add the user to the selected list if it isn't already there
                        if(!(selectedUsers.firstOrNull{ it.email == user.email} != null)){
                            selectedUsers.add(user)
                        }
                    }

                    callback(selectedUsers)
                }
            }else{
                // With no teams selected, the direct picks are returned synchronously, without any
                // fetch.
                callback(selectedUsers)
            }
        }
    }


}
