/*
 * Shared activity base with a loading overlay and a connectivity check; each layout must contain
 * the loading_splash card and loading_splash_text ids, which are looked up on every call.
 */
package com.elronix.crisis

import android.content.Context
import android.net.ConnectivityManager
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView

open class BaseActivity : AppCompatActivity() {

    /**
     * Runs on the UI thread, so it can be called from any thread; null or blank text keeps the
     * current label.
     */
    open fun showLoading(text: String? = null) {
        runOnUiThread {
            if (!text.isNullOrBlank()) findViewById<TextView>(R.id.loading_splash_text).text = text
            findViewById<CardView>(R.id.loading_splash).visibility = View.VISIBLE
        }
    }

    open fun hideLoading() {
        runOnUiThread {
            findViewById<CardView>(R.id.loading_splash).visibility = View.INVISIBLE
            // Resetting the label means a later showLoading() without text shows the default
            // again.
            findViewById<TextView>(R.id.loading_splash_text).text = "Loading..."
        }
    }

    open fun isOnline(): Boolean {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = cm.activeNetworkInfo
        Log.e("TEST", "isConnected: ${networkInfo?.isConnected}")
        // Returns false when no network is active.
        return networkInfo?.isConnected ?: false
    }

}
