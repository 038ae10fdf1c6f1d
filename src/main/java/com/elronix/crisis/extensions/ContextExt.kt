/*
 * Forwards loading-indicator calls to BaseActivity. When the context is not a BaseActivity, the
 * cast fails and the error is logged instead of thrown.
 */
package com.elronix.crisis.extensions

import android.content.Context
import android.util.Log
import com.elronix.crisis.BaseActivity

fun Context.showLoading(text: String? = null) {
    try {
        (this as BaseActivity).showLoading(text)
    } catch (e: Exception) {
        Log.e("ContextExt", "showLoading() failed to cast to activity.", e)
    }
}

fun Context.hideLoading() {
    try {
        (this as BaseActivity).hideLoading()
    } catch (e: Exception) {
        Log.e("ContextExt", "hideLoading() failed to cast to activity.", e)
    }
}
