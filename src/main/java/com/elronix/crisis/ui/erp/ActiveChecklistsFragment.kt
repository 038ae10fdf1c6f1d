/*
 * Shows the active emergency plans in a list, with a search box that filters them by name. The
 * plans are loaded through ERPManager when the view is created and again on each refresh. The full
 * result is kept in dataSource and handed to the ERPAdapter. Typing filters that cached list
 * rather than loading again, and clearing the text restores it. After each change the base
 * fragment's handleNoResultsVisibility gets the message that fits the case, and leaving the screen
 * clears the query.
 */
package com.elronix.crisis.ui.erp

import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.elronix.crisis.R
import com.elronix.crisis.adapters.ERPAdapter
import com.elronix.crisis.extensions.hideKeyboard
import com.elronix.crisis.managers.ERPManager
import com.elronix.crisis.models.EmergencyPlan
import com.elronix.crisis.ui.BaseFragment

class ActiveChecklistsFragment : BaseFragment(), SearchView.OnQueryTextListener {

    private val noResultsMessage = "No active checklists found..."
    private val noResultsSearchMessage = "Search: No Results"
    private val noResultsSearchSubtitle = "Delete the search text to return back to full active checklist list."

    lateinit var searchView: SearchView
    private lateinit var recyclerView: RecyclerView
    private lateinit var viewAdapter: ERPAdapter
    /**
     * Holds the full, unfiltered result of the last load. It is null before the first load ends
     * and after a failed one.
     */
    private var dataSource: List<EmergencyPlan>? = null

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.fragment_generic_recycler_with_search, container, false)

        //**********************************
        // BINDING SEARCH VIEW
        //**********************************
        searchView = view.findViewById(R.id.generic_search_view)
        // Keeps the search field expanded instead of collapsed to an icon.
        searchView.setIconifiedByDefault(false)
        searchView.setOnQueryTextListener(this)

        //**********************************
        // BINDING RECYCLER VIEW
        //**********************************
        viewAdapter = ERPAdapter()

        recyclerView = view.findViewById<RecyclerView>(R.id.generic_recycler)!!
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
        recyclerView.adapter = viewAdapter

        //This checks if the recyclerView is getting touched and if so it will hide the keyboard (if it is showing)
        recyclerView.setOnTouchListener(object: View.OnTouchListener{
            override fun onTouch(v: View?, event: MotionEvent): Boolean {
                if (event.action == MotionEvent.ACTION_UP) {
                    hideKeyboard(recyclerView.context, searchView)
                }
                // Called on every touch event, not only on ACTION_UP.
                recyclerView.performClick()
                // Returning false leaves the touch to the RecyclerView, so scrolling and item taps
                // still work.
                return false
            }
        })

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Loading starts here because the callback uses recyclerView and viewAdapter, which
        // onCreateView sets up.
        fetchActivePlans()
    }

    override fun onRefreshAction() {
        super.onRefreshAction()

        fetchActivePlans()
    }

    private fun fetchActivePlans() {
        // dataSource is set even when plans is null, so a failed refresh drops the plans that were
        // loaded before, and later searches match nothing.
        ERPManager.getActivePlans() { plans, error ->
            this.dataSource = plans
            if (plans != null) {
                viewAdapter.setDataset(plans)
                handleNoResultsVisibility(recyclerView, noResultsMessage, null)
            } else {
                //TODO: MAY NEED TO HANDLE WHAT HAPPENS WHEN ITS NULL
                context?.let { Toast.makeText(it, "Failed to load ERPs: $error", Toast.LENGTH_LONG).show() }
                // On failure the error text is passed as the subtitle under the failure message.
                handleNoResultsVisibility(recyclerView, "Failed to load Active Plans:", error)
            }
        }
    }

    override fun onPause() {
        super.onPause()

        // If text was typed, clearing it fires onQueryTextChange with empty text, which restores
        // the full list before the user comes back.
        searchView.setQuery("", true)
        context?.let{ hideKeyboard(it, searchView) }
    }

    /// OnQueryTextListener Func

    override fun onQueryTextSubmit(query: String?): Boolean {
        context?.let{ hideKeyboard(it, searchView) }
        // Returning true marks the submit as handled, so SearchView takes no default search
        // action.
        return true
    }

    override fun onQueryTextChange(newText: String?): Boolean {
        Log.e("TEST", "onQueryTextChange = $newText")

        // A null newText fails both checks, so the list stays as it is.
        if (newText?.length == 0)
        {
            this.viewAdapter.setDataset(this.dataSource ?: ArrayList<EmergencyPlan>() )
            handleNoResultsVisibility(recyclerView, noResultsMessage, null)

            //TODO - THIS WILL NEED TO BE REFACTORED INTO A SINGLETON
            Handler().postDelayed({
                context?.let{ hideKeyboard(it, searchView) }
            }, 100)

        }
        else if (newText != null && newText.isNotEmpty())
        {
            // The match is a substring that ignores case, so "fire" matches "Building Fire Drill".
            // Plans with a null name never match.
            val filteredList = this.dataSource?.filter { (it.name?.contains(newText, true)) == true }
            // filteredList is null only when dataSource is null; then the adapter keeps showing
            // what it had.
            if (filteredList != null)
            {
                viewAdapter.setDataset(filteredList)
                handleNoResultsVisibility(recyclerView, noResultsSearchMessage, noResultsSearchSubtitle)
            }
        }

        return true
    }
}
