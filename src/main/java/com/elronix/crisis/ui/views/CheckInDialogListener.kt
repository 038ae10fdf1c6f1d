/*
 * Callback that CheckInDialog fires after a check-in write succeeds, just before it closes.
 */
package com.elronix.crisis.ui.views

interface CheckInDialogListener {
	fun onCheckInCompleted()
}
