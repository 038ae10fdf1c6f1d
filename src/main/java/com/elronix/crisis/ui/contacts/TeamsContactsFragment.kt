/*
 * Shows the company's teams in a list that can be searched by name, or, in selection mode, hides
 * the search box and lets the user pick any number of teams through a SelectionTracker that
 * selectedTeams reads. loadTeamList fetches the company id and then the teams. It keeps the full
 * list in dataSource and hands it to the adapter. Each change to the query refilters dataSource.
 * Admins get a menu item that runs picker, name prompt and createTeam in turn, then reloads the
 * list. viewAdapter and recyclerView are set in onCreateView, so loadTeamList and selectedTeams
 * must not run before it.
 */
package com.elronix.crisis.ui.contacts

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
import androidx.recyclerview.selection.SelectionPredicates
import androidx.recyclerview.selection.SelectionTracker
import androidx.recyclerview.selection.StorageStrategy
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.elronix.crisis.R
import com.elronix.crisis.adapters.UserAdapter
import com.elronix.crisis.adapters.UserGroupAdapter
import com.elronix.crisis.extensions.hideKeyboard
import com.elronix.crisis.managers.AppManager
import com.elronix.crisis.managers.ContactsManager
import com.elronix.crisis.models.User
import com.elronix.crisis.models.UserGroup
import com.elronix.crisis.ui.BaseFragment
import com.elronix.crisis.ui.views.UserPickerListener
import com.elronix.crisis.ui.views.UserPickerSheetDialog
import com.elronix.crisis.utils.DialogHelper

class TeamsContactsFragment(isSelectionMode: Boolean = false): BaseFragment(), SearchView.OnQueryTextListener {

    // Kept in the arguments, which a fragment the system rebuilds (with no constructor arguments)
    // gets back.
    private val isSelectionMode: Boolean get() = arguments?.getBoolean("isSelectionMode") == true

    init {
        // Inside init the name isSelectionMode means the constructor parameter, which shadows the
        // property, so the flag passed in is what gets stored.
        arguments = Bundle().apply { putBoolean("isSelectionMode", isSelectionMode) }
    }

    private lateinit var viewAdapter: UserGroupAdapter
    private lateinit var recyclerView: RecyclerView
    private lateinit var searchView: SearchView
    /**
     * Full, unfiltered result of the last load; null until the first load finishes, and filtering
     * does nothing while it is null.
     */
    private var dataSource: List<UserGroup>? = null

    /**
     * Only built in selection mode, so selectedTeams is empty in normal mode.
     */
    private var tracker: SelectionTracker<Long>? = null

    private val noResultsMessage: String = "No Teams found..."

    /**
     * This pair replaces noResultsMessage while a non-empty filter is applied.
     */
    private val noResultsSearchMessage: String = "Search: No Results"
    private val noResultsSearchSubtitle: String = "Delete the search text to return back to full teams list."

    /////////////////////
    // User Selection Helpers

    val selectedTeams: List<UserGroup> get() {
        // Each selection key is converted to Int and passed to getUserGroup; for example key 3L
        // looks up getUserGroup(3). The order follows the tracker's selection.
        val list = mutableListOf<UserGroup>()
        tracker?.selection?.forEach {
            val team = viewAdapter.getUserGroup(it.toInt())
            list.add(team)
            Log.e("TEST", "Team - Selected User Count = ${team.users?.size}")
        }

        return list
    }

    /////////////////////
    // Fragment Lifecycle

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without this, onCreateOptionsMenu is not called and admins get no create-team item.
        setHasOptionsMenu(true)
        val view = inflater.inflate(R.layout.fragment_generic_recycler_with_search, container, false)

        //Search View
        searchView = view.findViewById<SearchView>(R.id.generic_search_view).apply {
            // In selection mode the search box is never given this fragment as listener, so the
            // list is never filtered.
            if (isSelectionMode)
                visibility = View.GONE
            else {
                setIconifiedByDefault(false)    // Prevent it collapsing on layout
                setOnQueryTextListener(this@TeamsContactsFragment)
            }
        }

        //Recycler
        viewAdapter = UserGroupAdapter()
        recyclerView = view.findViewById<RecyclerView>(R.id.generic_recycler).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = viewAdapter

            // Hides the keyboard when a touch ends, and returns false so the RecyclerView still
            // handles the touch for scrolling and selection.
            setOnTouchListener { view, event ->
                if (event.action == MotionEvent.ACTION_UP) {
                    hideKeyboard(context, searchView)
                }
                this.performClick()
                false
            }
        }

        // Selection Tracker Setup
        if (isSelectionMode) {
            // Keys are Longs held in Long storage. The select-anything predicate allows any number
            // of teams to be selected at once.
            tracker = SelectionTracker.Builder<Long>("TeamUserSelection",
                recyclerView,
                UserAdapter.MyItemKeyProvider(recyclerView),
                UserGroupAdapter.MyItemDetailsLookup(recyclerView),
                StorageStrategy.createLongStorage()
            ).withSelectionPredicate(SelectionPredicates.createSelectAnything()) // MULTIPLE_SELECTION
                .build()

            // The adapter receives the same tracker that selectedTeams reads.
            viewAdapter.setTracker(tracker)
        }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Loading starts only once the view exists, because the callback writes to viewAdapter and
        // recyclerView.
        loadTeamList()
    }

    override fun onPause() {
        super.onPause()

        // Emptying the query takes the empty-text path of onQueryTextChange, so the full list is
        // back when the user returns.
        searchView.setQuery("", true)
        context?.let { hideKeyboard(it, searchView) }
    }

    /////////////////////
    // Team List

    fun loadTeamList() {
        showLoading()

        AppManager.getCompanyId { companyId ->
            if (companyId != null ) {
                ContactsManager.getTeams(companyId) {
                    // Stored before display so later searches filter this full list.
                    dataSource = it
                    hideLoading()
                    viewAdapter.setDataset(it)
                    handleNoResultsVisibility(recyclerView, noResultsMessage, null)
                }
            }
            else {
                // Without a company id no teams are requested; the spinner is removed and a toast
                // is shown instead.
                hideLoading()
                Toast.makeText(context, "Failed to load Team list", Toast.LENGTH_LONG).show()
            }
        }
    }

    /////////////////////
    // Search View - Query Text Listener

    override fun onQueryTextSubmit(query: String?): Boolean {
        // Filtering already happens on every change, so submitting only hides the keyboard.
        context?.let { hideKeyboard(it, searchView) }
        return true
    }

    override fun onQueryTextChange(newText: String?): Boolean {
        Log.e("TEST", "onQueryTextChange = $newText")

        // Return all results if search text is empty
        if (newText?.isEmpty() == true) {
            // Falls back to an empty list if the teams have not loaded yet.
            viewAdapter.setDataset(dataSource ?: mutableListOf())
            handleNoResultsVisibility(recyclerView, noResultsMessage, null)
            Handler().postDelayed( {
                context?.let { hideKeyboard(it, searchView) }
            }, 100)
        }

        // Return filtered search
        else if (newText != null && newText.isNotEmpty()) {
            if (dataSource != null) {
                val filteredResults = dataSource!!.filter {
                    it.name?.contains(newText, true) == true
                }
                viewAdapter.setDataset(filteredResults)
                handleNoResultsVisibility(recyclerView, noResultsSearchMessage, noResultsSearchSubtitle)
            }
        }

        return true
    }

    /////////////////////
    // Options Menu

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // A null admin result counts as not admin.
        if (AppManager.isAdmin() == true)
            inflater.inflate(R.menu.teams_admin_menu, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.teams_admin_menu_create_new -> {
                val pickerDialog = UserPickerSheetDialog(newTeamPickerListener, null, null, "Create New Team", "Please select users for this new team.", false)
                // Shown with the child fragment manager. Its result arrives in
                // newTeamPickerListener.
                pickerDialog.show(childFragmentManager, "NewTeamUserPicker")
                true
            }
            else ->
                super.onOptionsItemSelected(item)
        }
    }

    /**
     * After users are picked, asks for a name. A blank name shows an error and creates nothing.
     * Otherwise createTeam runs, and then either its error is shown or the whole list is reloaded.
     */
    private val newTeamPickerListener = object : UserPickerListener {
        override fun onFinish(selectedUsers: List<User>) {
            DialogHelper.showTextEditor(requireContext(), "New Team", "Please enter a unique name for this team.") { title ->
                if (title.isBlank())
                    DialogHelper.showError(requireContext(), "You must enter a title to create a new team. \n\nPlease try again.")
                else {
                    showLoading("Creating Team")
                    ContactsManager.createTeam(title, selectedUsers){ error ->
                        hideLoading()

                        if (error != null)
                            DialogHelper.showError(requireContext(), error)
                        else loadTeamList()
                    }
                }
            }
        }

        // Cancelling the picker leaves the list unchanged.
        override fun onCancel() {
            // Do nothing
        }
    }

}
