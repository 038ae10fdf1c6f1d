package com.elronix.crisis.managers

import android.util.Log
import com.elronix.crisis.models.logging.BaseLog

/**
 * Helper object to easily perform logging
 */
class LogManager {

	companion object {
		private const val TAG = "LogManager"

		/**
		 * Creates a new log from the passed log object
		 */
         fun log(log: BaseLog, callback: ((Boolean) -> Unit)? = null) {
		     Log.e(TAG, "TESTING!!!")
			 // With a null collectionReference nothing is written and the callback never runs.
			 // Otherwise it gets true or false once the write finishes.
			 log.getCollectionReference()?.set(log.toDataMap())?.addOnSuccessListener {
				 Log.e(TAG, "Success - created new ${log.logType} log: ${log.message}")
				 callback?.invoke(true)
			 }?.addOnFailureListener {
				 Log.e(TAG, "Failed to create new ${log.logType} log: ${log.message}")
				 callback?.invoke(false)
			 }

		 }
	}
}
