/*
 * Second step of flash creation: the user taps one of three type buttons, picks recipients in a
 * bottom sheet, then moves to the finish step. The drill flag comes from the navigation arguments.
 * flashType is the state shared across the steps: a button sets it before the picker opens, the
 * picker's onFinish reads it to build and send the recipients, and onCancel clears it. The chosen
 * users become a map through RollCallManager, are serialised to JSON with Gson, and travel with
 * the drill flag and type as navigation arguments.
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

import androidx.fragment.app.Fragment
import androidx.navigation.findNavController
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.navigation.ui.NavigationUI

import com.google.gson.Gson
import com.elronix.crisis.R
import com.elronix.crisis.managers.RollCallManager
import com.elronix.crisis.models.User
import com.elronix.crisis.ui.views.UserPickerListener
import com.elronix.crisis.ui.views.UserPickerSheetDialog
import com.elronix.crisis.utils.DialogHelper

/**
 * Allows user to select the flash type (Roll Call, Critical Event Alert or Mass Notification) and
 * then pick its recipients.
 */
class FlashTypeFragment : Fragment() {
  private var isDrill = false
  private var flashType: String? = null
  private val args: FlashTypeFragmentArgs by navArgs()

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?,
  ): View {
    // The flag is copied each time the view is built, before any button can be tapped.
    isDrill = args.isDrill
    setHasOptionsMenu(true)
    val root = inflater.inflate(R.layout.fragment_create_flash_type, container, false)
    root.findViewById<Button>(R.id.create_flash_type_btn_rollcall).setOnClickListener {
      flashType = "Roll Call"
      openUserPicker()
    }
    root.findViewById<Button>(R.id.create_flash_type_btn_critical_event_alert).setOnClickListener {
      flashType = "Critical Event Alert"
      openUserPicker()
    }
    root.findViewById<Button>(R.id.create_flash_type_btn_mass_notification).setOnClickListener {
      flashType = "Mass Notification"
      openUserPicker()
    }
    return root
  }

  private val userPickerListener: UserPickerListener =
      object : UserPickerListener {
        override fun onFinish(selectedUsers: List<User>) {
          // The second argument is true only when the stored type is exactly "Roll Call", so the
          // label set on the roll-call button must match this literal.
          val userMap = RollCallManager.generateNewUsersMap(selectedUsers, flashType == "Roll Call")
          val userMapJson = Gson().toJson(userMap)
          navigateToNextPage(userMapJson)
        }

        override fun onCancel() {
          // Resetting the type means no selection survives a cancelled pick.
          flashType = null
        }
      }

  private fun openUserPicker() {
    UserPickerSheetDialog(userPickerListener).show(childFragmentManager, "UserPicker")
  }

  private fun navigateToNextPage(userMapJson: String) {
    // With a type set, the finish action gets the flag, type and JSON, for example (false, "Mass
    // Notification", json). A null type shows an error dialog and does not navigate.
    flashType?.let {
      val action = FlashTypeFragmentDirections.actionFlashTypeToFlashFinish(isDrill, it, userMapJson)
      findNavController().navigate(action)
    } ?: run {
      DialogHelper.showError(context, "You must select the Flash Type before continuing.")
    }
  }

  override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
    // Clearing first drops menu items already present, so only create_flash_menu's items show.
    menu.clear()
    super.onCreateOptionsMenu(menu, inflater)
    inflater.inflate(R.menu.create_flash_menu, menu)
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    if (item.itemId == R.id.create_flash_menu_close) {
      // Calling navigateUp twice pops this screen and then the one below it, the drill question
      // when reached from IsDrillFragment, which leaves the creation flow.
      findNavController().navigateUp()
      findNavController().navigateUp()
    }
    // The item still goes to NavigationUI, which navigates to a destination whose id matches the
    // item. Otherwise the default handling runs.
    return NavigationUI.onNavDestinationSelected(item, requireView().findNavController()) ||
        super.onOptionsItemSelected(item)
  }
}
