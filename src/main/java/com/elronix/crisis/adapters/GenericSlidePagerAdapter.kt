package com.elronix.crisis.adapters

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter

/**
 * The page count comes from numberOfPages, not fragmentsList.size. With 3 pages and 2 fragments,
 * the third page is blank.
 */
class GenericSlidePagerAdapter(hostFragment: Fragment, private val numberOfPages: Int,
                        private val fragmentsList: List<Fragment>) : FragmentStateAdapter(hostFragment){

    override fun getItemCount(): Int {
        return numberOfPages
    }

    // Falls back to an empty fragment when the list has fewer entries than pages
    override fun createFragment(position: Int): Fragment {
        return if (fragmentsList.size > position)
            fragmentsList[position]
        else
            Fragment()
    }

}
