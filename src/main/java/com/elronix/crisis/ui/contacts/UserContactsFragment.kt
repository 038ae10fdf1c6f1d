/*
 * Shows a list of users in a RecyclerView and lets the user narrow it with a search box or, in
 * selection mode, pick rows. The rows come either from a list passed in or from ContactsManager
 * for the current company id. onCreateView builds the views and, only in selection mode, the
 * SelectionTracker. onActivityCreated then fills dataSource, which holds the full list. The query
 * callbacks push filtered copies of dataSource into the adapter without changing it, and
 * selectedUsers maps the tracker's keys back to users through the adapter.
 */
package com.elronix.crisis.ui.contacts

import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.selection.SelectionPredicates
import androidx.recyclerview.selection.SelectionTracker
import androidx.recyclerview.selection.StorageStrategy
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elronix.crisis.R
import com.elronix.crisis.adapters.UserAdapter
import com.elronix.crisis.extensions.hideKeyboard
import com.elronix.crisis.managers.AppManager
import com.elronix.crisis.managers.ContactsManager
import com.elronix.crisis.models.User
import com.elronix.crisis.models.contactName
import com.elronix.crisis.models.fullName
import com.elronix.crisis.ui.BaseFragment

/**
 * isSelectionMode hides search and turns on multi-select; a non-null staticDatasource skips the
 * load; customFilterList only trims the loaded list; isFilterOutSelf goes straight to
 * ContactsManager.getUsers.
 */
class UserContactsFragment(
    private val isSelectionMode: Boolean = false,
    private val staticDatasource: List<User>? = null,
    private val customFilterList: List<User>? = null,
    private val isFilterOutSelf: Boolean? = true): BaseFragment(), SearchView.OnQueryTextListener {

    private val noResultsMessage: String = "No Users found..."
    private val noResultsSearchMessage: String = "Search: No Results"
    private val noResultsSearchSubtitle: String = "Delete the search text to return back to full users list."

    private lateinit var searchView: SearchView

    /**
     * Stays null unless isSelectionMode, so selectedUsers is then an empty list.
     */
    private var tracker: SelectionTracker<Long>? = null

    private lateinit var recyclerView: RecyclerView
    private lateinit var viewAdapter: UserAdapter
    /**
     * Null until loading ends; searches filter from this copy, so the full list can be restored.
     */
    private var dataSource: ArrayList<User>? = null

    /**
     * Each selected key is read as a position in the adapter's current dataset; map is used only
     * for its side effects, and the mapped result is discarded.
     */
    val selectedUsers: List<User> get() {
        val list: ArrayList<User> = ArrayList()
        tracker?.selection?.map {
            val user = viewAdapter.getUser(it.toInt())
            list.add(user)
            Log.e("TEST", "Selected User = ${user.fullName}")
        }
        return list
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.fragment_generic_recycler_with_search, container, false)
        with(root) {
            searchView = findViewById(R.id.generic_search_view)
            if (isSelectionMode) {
                searchView.visibility = View.GONE
            }
            else {
                searchView.setIconifiedByDefault(false)
                searchView.setOnQueryTextListener(this@UserContactsFragment)
            }
        }

        viewAdapter = UserAdapter()
        recyclerView = root.findViewById<RecyclerView>(R.id.generic_recycler).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = viewAdapter
            // Returning false leaves scrolling and selection to the RecyclerView; the keyboard is
            // hidden when the finger lifts.
            setOnTouchListener { _, event ->
                if (event.action == MotionEvent.ACTION_UP) {
                    context.hideKeyboard(searchView)
                }
                performClick()
                false
            }
        }

        if (isSelectionMode) {

            // Long keys with createSelectAnything allow any number of rows; the tracker is built
            // after the adapter is attached and then handed to it.
            tracker = SelectionTracker.Builder(
                "UserSelection",
                recyclerView,
                UserAdapter.MyItemKeyProvider(recyclerView),
                UserAdapter.MyItemDetailsLookup(recyclerView),
                StorageStrategy.createLongStorage()).withSelectionPredicate(SelectionPredicates.createSelectAnything()).build()

            viewAdapter.tracker = tracker
        }

        return root
    }

    /**
     * Loading waits until onCreateView has set recyclerView and viewAdapter, which loadContactList
     * uses.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        loadContactList()
    }

    override fun onPause() {
        super.onPause()

        // Submitting an empty query fires onQueryTextChange(""), so the list is reset to the full
        // dataSource; with no listener in selection mode, this only clears the hidden view.
        searchView.setQuery("", true)
        context?.hideKeyboard(searchView)
    }

    private fun loadContactList() {

        if (staticDatasource != null) {
            // The copy gives search something to filter; customFilterList is not applied on this
            // path.
            dataSource = ArrayList(staticDatasource)
            viewAdapter.setDataset(staticDatasource)
            handleNoResultsVisibility(recyclerView, noResultsMessage, null)
        }
        else {
            showLoading()
            // Both calls answer through callbacks, so the list fills in later and loading stays
            // shown until then.
            AppManager.getCompanyId { companyId ->
                ContactsManager.getUsers(companyId, isFilterOutSelf) { list ->

                    dataSource = ArrayList(list)

                    // Drop users whose reference appears in the custom filter list
                    customFilterList?.forEach { filterUser ->
                        list.forEach { user ->
                            if (user.reference == filterUser.reference) { dataSource?.remove(user) }
                        }
                    }

                    Log.e("TEST", "list count = ${list.size}")
                    hideLoading()

                    // dataSource was assigned a few lines above in this callback, so it is
                    // non-null here.
                    viewAdapter.setDataset(dataSource!!)
                    handleNoResultsVisibility(recyclerView, noResultsMessage, null)

                }
            }
        }
    }

    override fun onQueryTextSubmit(query: String?): Boolean {
        context?.hideKeyboard(searchView)
        return true
    }

    override fun onQueryTextChange(newText: String?): Boolean {
        Log.e("TEST", "onQueryTextChange = $newText")

        if (newText != null) {

            if (newText.isEmpty()) {
                // Empty text restores the full list, or an empty one if loading has not finished.
                viewAdapter.setDataset(dataSource ?: arrayListOf())
                handleNoResultsVisibility(recyclerView, noResultsMessage, null)
                Handler().postDelayed({ context?.hideKeyboard(searchView) }, 100)
            }
            else if (newText.isNotEmpty()) {
                 dataSource?.let { notNullDataSource ->
                     val list = notNullDataSource.filter { user -> user.contactName.contains(newText, true) }
                     viewAdapter.setDataset(list)
                     handleNoResultsVisibility(recyclerView, noResultsSearchMessage, noResultsSearchSubtitle)
                 }
            }

        }

        // True marks the query change as handled.
        return true
    }
}
