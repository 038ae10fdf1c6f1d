/*
 * First step of flash creation: the yes button navigates to the flash type screen with isDrill
 * true, and the no button with isDrill false. That flag is the required argument
 * FlashTypeFragmentArgs reads on the next screen. The step also installs the creation menu, whose
 * close item backs out of this step.
 */
package com.elronix.crisis.ui.flash.create

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.navigation.findNavController
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.NavigationUI

import com.elronix.crisis.R
import com.elronix.crisis.ui.BaseFragment

/**
 * Allows user to select whether or not the new flash is a drill scenario.
 */
class IsDrillFragment : BaseFragment() {
  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?,
  ): View? {
    setHasOptionsMenu(true)
    val root = inflater.inflate(R.layout.fragment_create_flash_drill, container, false)
    root.findViewById<Button>(R.id.create_flash_drill_btn_yes).setOnClickListener {
      val action = IsDrillFragmentDirections.actionIsDrillToFlashType(true)
      findNavController().navigate(action)
    }
    root.findViewById<Button>(R.id.create_flash_drill_btn_no).setOnClickListener {
      val action = IsDrillFragmentDirections.actionIsDrillToFlashType(false)
      findNavController().navigate(action)
    }
    return root
  }

  override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
    // Existing items are cleared first, so the menu shows only create_flash_menu's entries.
    menu.clear()
    super.onCreateOptionsMenu(menu, inflater)
    inflater.inflate(R.menu.create_flash_menu, menu)
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    if (item.itemId == R.id.create_flash_menu_close) {
      // A single navigateUp is enough here, because this is the first step. The type screen calls
      // it twice to leave both steps.
      findNavController().navigateUp()
    }
    // The close item is then also offered to NavigationUI, which navigates only when a destination
    // has the item's id, and otherwise falls back to the default handling.
    return NavigationUI.onNavDestinationSelected(item, requireView().findNavController()) ||
        super.onOptionsItemSelected(item)
  }
}
