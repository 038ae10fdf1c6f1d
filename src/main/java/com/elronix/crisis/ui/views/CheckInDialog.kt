/*
 * Asks the current user to answer a roll call as safe or in danger and writes the answer back to
 * the roll call's stored users map. Each button sends a status string through updateStatus and
 * disables itself; a successful write notifies the listener and closes the dialog, while a failed
 * one re-enables both buttons.
 */
package com.elronix.crisis.ui.views

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.elronix.crisis.R
import com.elronix.crisis.managers.AppManager
import com.elronix.crisis.models.RollCall
import com.elronix.crisis.models.displayName

/**
 * The listener comes in through the constructor. newInstance sets rollCall afterwards, so it must
 * be set before the view is created. A dialog the system recreates (rotation, process restore)
 * has neither, and closes; the roll-call banner opens it again.
 */
class CheckInDialog(private val listener: CheckInDialogListener? = null) : DialogFragment() {
	
	companion object {
		const val TAG = "CheckInDialog"
		
		fun newInstance(rollCall: RollCall, listener: CheckInDialogListener? = null) = CheckInDialog(listener).apply {
			this.rollCall = rollCall
		}
	}
	
	private lateinit var btnSafe: Button
	private lateinit var btnDanger: Button
	var rollCall: RollCall? = null
	
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		if (rollCall == null) dismiss()
	}
	
	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		val view = inflater.inflate(R.layout.dialog_rollcall_check_in, container, false)
		
		view.findViewById<TextView>(R.id.dialog_check_in_text_name).text = rollCall?.displayName
		view.findViewById<TextView>(R.id.dialog_check_in_text_description).text = rollCall?.rcDescription
		
		btnSafe = view.findViewById<Button>(R.id.dialog_check_in_btn_safe).apply {
			setOnClickListener {
				updateStatus("green")
				// Only the tapped button is disabled; the other stays usable until the write
				// finishes.
				isEnabled = false
			}
		}
		
		btnDanger = view.findViewById<Button>(R.id.dialog_check_in_btn_danger).apply {
			setOnClickListener {
				updateStatus("red")
				isEnabled = false
			}
		}
		
		return view
	}
	
	/**
	 * Mutates the current user's entry in rollCall.users in place, setting status and isCheckedIn,
	 * then writes the whole users map back to the roll call's reference rather than one field. The
	 * !! calls require a signed-in user, a loaded roll call with a reference and an existing entry
	 * for this user; any missing piece throws.
	 */
	internal fun updateStatus(status: String) {
		val currentUserId = AppManager.currentUserRef!!.id
		
		rollCall!!.users!![currentUserId]!!["status"] = status
		rollCall!!.users!![currentUserId]!!["isCheckedIn"] = true
		
		rollCall!!.reference!!
		.update("users", rollCall!!.users)
		.addOnSuccessListener {
			Log.e(TAG, "Updated RollCall Check-in status: $status")
			listener?.onCheckInCompleted()
			dismiss()
		}
		.addOnFailureListener {
			Log.e(TAG, "Error updating RollCall check-in status: ${it.message}")
			btnSafe.isEnabled = true
			btnDanger.isEnabled = true
		}
	}
}
