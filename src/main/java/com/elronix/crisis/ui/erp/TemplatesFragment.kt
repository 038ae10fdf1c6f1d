/*
 * Shows a searchable list of templates and filters it in memory as the user types. onCreateView
 * wires up the search view, adapter and recycler. onViewCreated starts a single load through
 * TemplateManager, and the callback stores the result in dataSource, which every later search
 * filters. Empty query text restores the full list, and other text shows templates whose names
 * match regardless of case. onPause clears the query, which goes through that same restore path.
 * The options menu adds admin entries only when AppManager reports an admin.
 */
package com.elronix.crisis.ui.erp

import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elronix.crisis.R
import com.elronix.crisis.adapters.TemplateAdapter
import com.elronix.crisis.extensions.hideKeyboard
import com.elronix.crisis.managers.AppManager
import com.elronix.crisis.managers.TemplateManager
import com.elronix.crisis.models.Template
import com.elronix.crisis.ui.BaseFragment

class TemplatesFragment : BaseFragment(), SearchView.OnQueryTextListener {

    /**
     * Null until the load callback runs, and null again after a failed load; while it is null,
     * non-empty searches leave the list unchanged.
     */
    private var dataSource: List<Template>? = null
    private lateinit var recyclerView: RecyclerView
    private lateinit var searchView: SearchView
    private lateinit var viewAdapter: TemplateAdapter
    private val noResultsMessage = "No templates found..."
    private val noResultsSearchMessage = "Search: No Results"
    private val noResultsSearchSubtitle = "Delete the search text to return back to full templates list."

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.fragment_generic_recycler_with_search, container, false)
        searchView = view.findViewById(R.id.generic_search_view)
        // Keeps the search field expanded instead of collapsing it to an icon.
        searchView.setIconifiedByDefault(false)
        searchView.setOnQueryTextListener(this)
        viewAdapter = TemplateAdapter()

        recyclerView = view.findViewById(R.id.generic_recycler)
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
        recyclerView.adapter = viewAdapter
        // Hides the keyboard when a finger lifts off the list. Returning false lets the
        // RecyclerView still handle scrolling and item touches.
        recyclerView.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                recyclerView.context.hideKeyboard(searchView)
            }
            recyclerView.performClick()
            false
        }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        fetchAllTemplates()
    }

    override fun onPause() {
        super.onPause()
        // Clearing non-empty text fires onQueryTextChange with an empty string, so the full list
        // is back when the fragment resumes.
        searchView.setQuery("", true)
        // we try to hide the keyboard just incase it's visible
        context?.hideKeyboard(searchView)
    }

    private fun fetchAllTemplates() {

        // dataSource is assigned before the null check, so a failed load also discards any list
        // loaded earlier.
        TemplateManager.getAllTemplates { templates, error ->
            dataSource = templates

            if (templates != null) {
                viewAdapter.setDataset(templates)
                handleNoResultsVisibility(recyclerView, noResultsMessage, null)
            }
            else {
                Toast.makeText(context, "Failed to load templates: $error", Toast.LENGTH_LONG).show()
                // The error is shown as the no-results subtitle.
                handleNoResultsVisibility(recyclerView, "Failed to load templates:", error)
            }
        }
    }

    override fun onQueryTextSubmit(query: String?): Boolean {
        context?.hideKeyboard(searchView)
        return true
    }

    override fun onQueryTextChange(newText: String?): Boolean {

        Log.e("TEST", "onQueryTextChange = $newText")

        // A null newText matches neither branch, so it changes nothing.
        if (newText?.length == 0) {
            this.viewAdapter.setDataset(this.dataSource ?: arrayListOf())
            handleNoResultsVisibility(recyclerView, noResultsMessage, null)
            // hide the keyboard shortly after the search text is cleared
            Handler().postDelayed({
                context?.hideKeyboard(searchView)
            }, 100)
        }
        else if (newText != null && newText.isNotEmpty()) {

            if (this.dataSource != null) {
                // Templates with a null name never match. For example, "fire" matches "Fire Drill"
                // but not "Flood".
                var filtered = this.dataSource!!.filter { it.name?.contains(newText, ignoreCase = true) == true }
                viewAdapter.setDataset(filtered)
                handleNoResultsVisibility(recyclerView, noResultsSearchMessage, noResultsSearchSubtitle)
            }
        }
        return true
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clears any earlier menu items so the admin menu is not inflated twice.
        menu.clear()
        super.onCreateOptionsMenu(menu, inflater)

        if (AppManager.isAdmin()) {
            inflater.inflate(R.menu.template_details_admin_menu, menu)
        }
    }
}
