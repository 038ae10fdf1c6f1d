/*
 * The sheet builds one child list fragment when its view is created, and the finish button reads
 * the selection back from that same child. An empty selection shows an error and keeps the sheet
 * open. A non-empty one goes to the listener's onFinish and closes the sheet. Every cancel path
 * reports to the listener's onCancel.
 */
package com.elronix.crisis.ui.views

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.elronix.crisis.R
import com.elronix.crisis.models.User
import com.elronix.crisis.ui.BaseFragment
import com.elronix.crisis.ui.contacts.ContactsPagerFragment
import com.elronix.crisis.ui.contacts.UserContactsFragment
import com.elronix.crisis.utils.DialogHelper

/**
 * Bottom sheet that lets the user pick users. A non-null staticDatasource selects a fixed list;
 * otherwise a contacts pager is shown. A sheet the system recreates (rotation, process restore)
 * has lost its listener and data, and closes.
 */
class UserPickerSheetDialog(private val pickerListener: UserPickerListener? = null,
                            private val staticDatasource: List<User>? = null,
                            private val customFilterList: List<User>? = null,
                            private val customTitle: String? = null,
                            private val description: String? = null,
                            private val isFilterOutSelf: Boolean? = true)
  : BottomSheetDialogFragment() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // A null listener is taken as the sign of a recreated instance, because constructor arguments
    // are not restored by the system.
    if (pickerListener == null) dismiss()
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    val view = inflater.inflate(R.layout.bottom_sheet_dialog_fragment_holder, container, false)

    // The choice depends only on nullness, so staticDatasource = emptyList() still shows
    // UserContactsFragment with nothing to pick. The finish handler's type checks follow the
    // branch taken here.
    val fragment: BaseFragment = when (staticDatasource != null) {
         true -> UserContactsFragment(true, staticDatasource)

        false -> ContactsPagerFragment(true, customFilterList, isFilterOutSelf)
    }

    childFragmentManager
      .beginTransaction()
      .add(R.id.sheet_holder_fragment_container, fragment)
      .commit()

    // Without a custom title, the text from the layout stays.
    customTitle?.let {
      view.findViewById<TextView>(R.id.sheet_holder_text_title).text = it
    }

    // The description view is made visible only when a description is given; otherwise its layout
    // visibility is left as it is.
    description?.let {
        view.findViewById<TextView>(R.id.sheet_holder_text_description).apply {
            text = it
            visibility = View.VISIBLE
        }
    }

    view.findViewById<Button>(R.id.sheet_holder_btn_finish).apply {

      this.setOnClickListener { _ ->

        if (fragment is UserContactsFragment) {
          // This fragment hands back its selection directly, so the check and the dismiss happen
          // at once.
          val selectedUsers = fragment.selectedUsers

          if (selectedUsers.isEmpty()) {
            DialogHelper
                .showError(this.context, "Must have at least 1 user selected to continue.")
          } else {
            pickerListener?.onFinish(selectedUsers)
            dismiss()
          }
        } else if (fragment is ContactsPagerFragment) {

          // The pager returns its selection through a callback, so the empty check, onFinish and
          // dismiss all run inside that callback.
          fragment.getSelectedUsers { members: List<User> ->

            if (members.isEmpty()) {
              DialogHelper
                .showError(this.context, "Must have at least 1 user selected to continue.")
            } else {
              pickerListener?.onFinish(members)
              dismiss()
            }
          }
        }
      }
    }

    view.findViewById<Button>(R.id.sheet_holder_btn_cancel).apply {
      // Cancel reports onCancel before closing; swiping the sheet down, back and a tap outside
      // report it through onCancel(dialog) below.
      this.setOnClickListener { _ ->
        pickerListener?.onCancel()
        dismiss()
      }
    }

    return view
  }

  /**
   * The cancel button calls dismiss, not cancel, so it does not reach this method, and the
   * listener hears onCancel only once per close.
   */
  override fun onCancel(dialog: DialogInterface) {
    super.onCancel(dialog)
    pickerListener?.onCancel()
  }

}
