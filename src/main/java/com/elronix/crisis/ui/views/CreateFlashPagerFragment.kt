/*
 * Hosts the steps of creating a flash as pages of a ViewPager2: drill choice, flash type, contact
 * selection and a finishing page, in that order. The page fragments are created fresh on each
 * onCreateView and handed with a count to GenericSlidePagerAdapter, which is bound to this
 * fragment.
 */
package com.elronix.crisis.ui.views

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.elronix.crisis.R
import com.elronix.crisis.adapters.GenericSlidePagerAdapter
import com.elronix.crisis.ui.BaseFragment
import com.elronix.crisis.ui.contacts.UserContactsFragment
import com.elronix.crisis.ui.flash.create.FinishCreateFlashFragment
import com.elronix.crisis.ui.flash.create.FlashTypeFragment
import com.elronix.crisis.ui.flash.create.IsDrillFragment

class CreateFlashPagerFragment : BaseFragment() {
	
	private lateinit var viewPager: ViewPager2
	
	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		val view = inflater.inflate(R.layout.fragment_create_flash_pager, container, false)
		
		val pages = listOf<Fragment>(
		IsDrillFragment(),
		FlashTypeFragment(),
		UserContactsFragment(),
		FinishCreateFlashFragment()
		)
		
		// The count 4 matches the size of pages; adding or removing a page means changing both.
		val pagerAdapter = GenericSlidePagerAdapter(this, 4, pages)
		
		viewPager = view.findViewById<ViewPager2>(R.id.create_flash_pager).apply {
			adapter = pagerAdapter
		}
		
		
		view.findViewById<TabLayout>(R.id.create_flash_tab_layout)
		
		return view
	}
}
