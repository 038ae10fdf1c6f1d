/*
 * Provides a fragment base that reloads when a local "GLOBAL_REFRESH_ACTION" broadcast arrives
 * while it is resumed. It asks a host to show or hide a loading indicator through local
 * broadcasts, and toggles an empty-state layout from a RecyclerView's item count. The empty-state
 * views are looked up in onViewCreated, so handleNoResultsVisibility only has an effect after
 * that, and only when the layout contains those ids.
 */
package com.elronix.crisis.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.elronix.crisis.R

open class BaseFragment : Fragment() {

    private var layoutNoResults: View? = null
    private var textNoResultsTitle: TextView? = null
    private var textNoResultsSubtitle: TextView? = null

    /**
     * Subclasses override this to reload their data; mRefreshReceiver calls it whenever the
     * refresh broadcast is delivered.
     */
    open fun onRefreshAction() {
        Log.e("BaseFragment", "onRefreshAction - has not been overridden in child fragment!")
    }

    override fun onResume() {
        super.onResume()
        context?.let {
            // The receiver is registered here and unregistered in onPause, so refreshes reach the
            // fragment only between resume and pause.
            LocalBroadcastManager.getInstance(it).registerReceiver(mRefreshReceiver, IntentFilter("GLOBAL_REFRESH_ACTION"))
        }
    }

    override fun onPause() {
        super.onPause()
        context?.let {
            LocalBroadcastManager.getInstance(it).unregisterReceiver(mRefreshReceiver)
        }
    }

    private val mRefreshReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            onRefreshAction()
        }
    }

    /**
     * The optional text travels as the "LOADING_TEXT" extra; when it is null, no extra is
     * attached.
     */
    open fun showLoading(text: String? = null) {
        context?.let {
            val loadingIntent = Intent("LOADING_SHOW")
            if (text != null) {
                loadingIntent.putExtra("LOADING_TEXT", text)
            }
            LocalBroadcastManager.getInstance(it).sendBroadcast(loadingIntent)
        }
    }

    open fun hideLoading() {
        context?.let {
            LocalBroadcastManager.getInstance(it).sendBroadcast(Intent("LOADING_HIDE"))
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // findViewById returns null when the layout lacks these ids, and the null-safe calls below
        // then do nothing.
        layoutNoResults = view.findViewById(R.id.no_results_layout)
        textNoResultsTitle = view.findViewById(R.id.no_results_title)
        textNoResultsSubtitle = view.findViewById(R.id.no_results_subtitle)
    }

    // MARK: - No Results View

    fun handleNoResultsVisibility(recycler: RecyclerView, customTitle: String?, customSubtitle: String?) {
        // Non-null custom texts replace the title and subtitle first. The layout is shown when
        // there is no adapter or its item count is 0, and hidden otherwise, e.g. 3 items hides it.
        try {
            customTitle?.let { textNoResultsTitle?.text = customTitle }
            customSubtitle?.let { textNoResultsSubtitle?.text = customSubtitle }
            if (null != recycler.adapter) {
                if (recycler.adapter?.itemCount != 0) {
                    hideNoResults()
                } else {
                    showNoResults()
                }
            } else {
                showNoResults()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun hideNoResults() {
        // INVISIBLE keeps the layout's space reserved in the parent.
        layoutNoResults?.visibility = View.INVISIBLE
    }

    private fun showNoResults() {
        layoutNoResults?.visibility = View.VISIBLE
    }
}
