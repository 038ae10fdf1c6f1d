package com.elronix.crisis.ui.library

import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.navigation.findNavController
import androidx.navigation.fragment.navArgs
import androidx.navigation.ui.NavigationUI
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.ktx.storage
import com.elronix.crisis.MainActivity
import com.elronix.crisis.R
import com.elronix.crisis.adapters.LibraryAdapter
import com.elronix.crisis.extensions.hideKeyboard
import com.elronix.crisis.managers.AppManager
import com.elronix.crisis.models.internal.LibraryItem
import com.elronix.crisis.ui.BaseFragment

/**
 * Search filters the in-memory listing of the current folder and never queries storage again, so
 * results reflect the last successful load.
 */
class LibraryFragment : BaseFragment(), SearchView.OnQueryTextListener {

    private val TAG = "LibraryFrag"

    val args: LibraryFragmentArgs by navArgs()

    /**
     * Full, unfiltered contents of the current folder. Search results are always taken from this
     * list, so deleting characters widens the results again.
     */
    private val dataSource = ArrayList<LibraryItem>()
    private lateinit var viewAdapter: LibraryAdapter
    private lateinit var recyclerView: RecyclerView

    lateinit var swipeRefreshLayout: SwipeRefreshLayout
    lateinit var searchView: SearchView

    private val noResultsMessage: String = "No files found..."

    private val noResultsSearchMessage: String = "Search: No Results"
    private val noResultsSearchSubtitle: String = "Delete the search text to return back to full files list."

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {

        val root = inflater.inflate(R.layout.fragment_library, container, false)

        setHasOptionsMenu(true)

        // When browsing a sub-folder, show the folder name as the screen title
        if (args.folderPath != null){
            val currentFolderPath = args.folderPath

            // Uses the last path segment as the title, e.g. "companies/42/Manuals" gives
            // "Manuals". A trailing slash would give an empty title.
            val currentFolderName = currentFolderPath?.split("/")?.last()
            // Throws ClassCastException unless this fragment is hosted by MainActivity.
            val appCompatActivity = activity as MainActivity
            appCompatActivity.supportActionBar?.title = currentFolderName
        }

        searchView = root.findViewById(R.id.library_search_view)
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(this)

        // Setup RecyclerView data
        viewAdapter = LibraryAdapter()
        recyclerView = root.findViewById<RecyclerView>(R.id.library_recycler).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = viewAdapter

            // Returning false leaves the event to the RecyclerView, so scrolling and item taps
            // keep working while the keyboard is dismissed.
            setOnTouchListener(View.OnTouchListener { _, event ->
                // Hide the keyboard once the touch is released
                if (event.action == MotionEvent.ACTION_UP) {
                    hideKeyboard(context, searchView)
                }
                performClick()
                false
            })
        }

        swipeRefreshLayout = root.findViewById(R.id.library_swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeColors(
                ContextCompat.getColor(swipeRefreshLayout.context, R.color.colorAccent),
                ContextCompat.getColor(swipeRefreshLayout.context, R.color.colorPrimary))

        // The pull gesture already shows its own spinner, so loadData skips the manual loading
        // display in this case.
        swipeRefreshLayout.setOnRefreshListener {
            loadData()
        }

        return root
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Runs after onCreateView, so swipeRefreshLayout, recyclerView and the adapter are already
        // initialised.
        loadData()
    }

    /**
     * Clears the list first, so the screen shows no stale entries while the folder loads.
     */
    private fun loadData(){

        // << Clear previous data >>
        dataSource.clear()

        // no need to show this manual loading display when user is doing the _pull-to-refresh_
        if (!swipeRefreshLayout.isRefreshing){
            // Pushes the now-empty list so stale entries from the previous load are not shown
            // while fetching.
            showLoading()
            refreshAdapter()
        }

        // Resolve the logged-in user's company ID, then fetch the current
        // folder content from Firebase Storage
        AppManager.getCompanyId { companyId ->

            val currentFolderPath = args.folderPath ?: "companies/${companyId}"

            // With no folderPath argument, the company root is used, e.g. company ID "42" gives
            // "companies/42".
            fetchCompanyFiles(currentFolderPath) { success ->

                swipeRefreshLayout.isRefreshing = false

                // The refresh spinner and the loading display are cleared on both outcomes.
                if (success){
                    hideLoading()
                }
                else {
                    hideLoading()
                }
            }
        }
    }

    /**
     * Replaces dataSource with the listing once it arrives. A null path shows
     * a toast and reports failure without contacting storage. listAll returns only the direct
     * children of the reference, not nested contents.
     */
    internal fun fetchCompanyFiles(currentFolderPath: String?, callback: (success: Boolean) -> Unit){

        if (currentFolderPath != null){

            val storage = Firebase.storage
            val currentRef = storage.reference.child(currentFolderPath)

            // Fetch all the content on the ref location
            currentRef.listAll()
                    .addOnSuccessListener { result ->

                        // An earlier load still pending may have filled the list already.
                        dataSource.clear()

                        // all the prefixes (folders) under the current ref location
                        for (prefix in result.prefixes) {
                            // 1st: create a `LibraryItem` wrapper for entity (initializing with storage ref)
                            Log.e("TEST", "Prefix = ${prefix.name} (${prefix.path})")
                            // 2nd: add to data source set
                            val libraryFolder = LibraryItem(prefix, true)
                            // Folders are added before files, so they always appear at the top of
                            // the list.
                            dataSource.add(libraryFolder)
                        }

                        // all the items (files) on the current ref location
                        for (item in result.items) {
                            // 1st: create a `LibraryItem` wrapper for entity (initializing with storage ref)
                            val libraryItem = LibraryItem(item)
                            // 2nd: add to data source set
                            dataSource.add(libraryItem)
                        }

                        // refresh recycler view adapter with updated dataset, keeping a search
                        // still in the box applied
                        onQueryTextChange(searchView.query.toString())

                        callback(true)
                    }
                    .addOnFailureListener { e ->
                        context?.let { Toast.makeText(it, "Failed to load files...", Toast.LENGTH_LONG).show() }
                        // The storage error text becomes the subtitle of the empty-state display.
                        handleNoResultsVisibility(recyclerView, "Failed to load files...", e.message)
                        callback(false)
                    }
        }
        else {
            context?.let { Toast.makeText(it, "Failed to retrieve files", Toast.LENGTH_LONG).show() }
            callback(false)
        }
    }


    /**
     * Populates the adapter with the full library data and updates the
     * "no results" indicator.
     */
    private fun refreshAdapter(){
        // Setup data
        viewAdapter.setDataset(dataSource)

        // Uses the general empty message. Search results use their own message in
        // onQueryTextChange.
        handleNoResultsVisibility(recyclerView, noResultsMessage, null)
    }


    /**
     * Once the user hits enter on the search textfield, simply hide the
     * keyboard; the filtered list of search results stays in the main
     * content area.
     */
    override fun onQueryTextSubmit(query: String?): Boolean {

        // hide keyboard input
        context?.let { hideKeyboard(it, searchView) }

        // Returning true marks the submit as handled, so the SearchView takes no default action.
        return true
    }

    /**
     * Once the user types each letter in the search textfield, simply filter
     * the local dataset immediately
     */
    override fun onQueryTextChange(newText: String?): Boolean {

        Log.e("TEST", "onQueryTextChange = ${newText}")

        // A null query is ignored. An empty query restores the full list.
        if (newText != null && newText.isEmpty()){
            // Reset back to full library list under current directory
            refreshAdapter()

            Handler().postDelayed({
                // Hide the keyboard after a short delay
                context?.let { hideKeyboard(it, searchView) }
            }, 100)
        }
        else if (newText != null && newText.isNotEmpty()){
            // Matches only on the storage reference name, case-insensitively, e.g. "man" matches
            // "Manual.pdf". Items with a null reference never match.
            val filteredSearchResults = dataSource.filter {
                it.storageReference?.name?.contains(newText, ignoreCase = true) == true
            }
            // The adapter gets a filtered copy, and dataSource itself is never changed.
            viewAdapter.setDataset(filteredSearchResults)

            handleNoResultsVisibility(recyclerView, noResultsSearchMessage, noResultsSearchSubtitle)
        }

        return true
    }


    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        inflater.inflate(R.menu.library_menu, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId){
            R.id.library_menu_refresh -> loadData()
        }
        // Items whose ID matches a navigation destination navigate there. The refresh item still
        // reaches this check after reloading.
        return NavigationUI.onNavDestinationSelected(item, requireView().findNavController())
                || super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()

        // Cleanup: clear the search text and hide the keyboard
        searchView.setQuery("", true);
        // The setQuery call above fires onQueryTextChange with an empty string, which restores the
        // full list before the screen is left.
        context?.let { hideKeyboard(it, searchView) }
    }
}
