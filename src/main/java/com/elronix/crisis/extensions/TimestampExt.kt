/*
 * True only while a non-null timestamp is still in the future.
 */
package com.elronix.crisis.extensions

import com.google.firebase.Timestamp
import java.util.Date

fun Timestamp?.isOfflineTimeActive(): Boolean {
    return if (this == null) false else Date().time < this.toDate().time
}
