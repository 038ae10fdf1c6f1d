package com.elronix.crisis.extensions

import android.content.res.Resources

/**
 * Converts a dp value to pixels for the device's screen density.
 */
fun Int.toDp(): Int = (this * Resources.getSystem().displayMetrics.density).toInt()
