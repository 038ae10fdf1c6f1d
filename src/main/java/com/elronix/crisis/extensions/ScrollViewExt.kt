/*
 * Focuses a view, then queues a smooth scroll to its top plus 100 passed through toDp.
 */
package com.elronix.crisis.extensions

import android.view.View
import android.widget.ScrollView

fun ScrollView.scrollToView(view: View) {
    // Request view to focus first.
    view.requestFocus()
    this.post {
        this.smoothScrollTo(0, view.top + 100.toDp())
    }
}
