/*
 * Shows two swipeable tabs: active checklists at position 0 and all checklists, from
 * TemplatesFragment, at position 1. The tab titles set through TabLayoutMediator and the fragments
 * from createFragment must use the same position order.
 */
package com.elronix.crisis.ui.erp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.elronix.crisis.R
import com.elronix.crisis.ui.BaseFragment

class ERPListPagerFragment : BaseFragment() {

    private lateinit var viewPager: ViewPager2
    private val TAG = "ERPListPager"

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_erp_list_pager, container, false)

        viewPager = view.findViewById(R.id.erp_list_pager)
        // The adapter must be set before the mediator's attach() below, which throws if the
        // ViewPager2 has no adapter.
        viewPager.adapter = ERPListSlidePagerAdapter()

        val tabLayout = view.findViewById<TabLayout>(R.id.erp_list_tab_layout)

        TabLayoutMediator(tabLayout, viewPager) { tab, position ->
            when (position) {
                0 -> tab.text = "Active Checklists"
                1 -> tab.text = "All Checklists"
            }
        }.attach()

        return view
    }


    /**
     * Passing this fragment means the pages are its child fragments and follow its lifecycle.
     */
    private inner class ERPListSlidePagerAdapter :
            FragmentStateAdapter(this@ERPListPagerFragment) {
        /**
         * A count of 2 limits positions to 0 and 1, so the else branch in createFragment is not
         * reached.
         */
        override fun getItemCount(): Int = 2

        override fun createFragment(position: Int): Fragment {
            return when (position) {
                0 -> {
                    ActiveChecklistsFragment()
                }
                1 -> {
                    TemplatesFragment()
                }
                else -> Fragment()
            }
        }
    }
}
