/*
 * Shows the company's roll calls ("flashes") as a divided list and reloads them when the view is
 * created and on each refresh. onCreateView builds the adapter and RecyclerView. fetchRollCalls
 * then looks up the current user, asks RollCallManager for that company's roll calls and passes
 * the result to the adapter and to the inherited loading and empty-message helpers. The options
 * menu's create item navigates to the create screen. Both lateinit fields are set in onCreateView,
 * so they must exist before any fetch callback touches them.
 */
package com.elronix.crisis.ui.flash

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.navigation.findNavController
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.NavigationUI
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elronix.crisis.R
import com.elronix.crisis.adapters.RollCallAdapter
import com.elronix.crisis.managers.AppManager
import com.elronix.crisis.managers.RollCallManager
import com.elronix.crisis.ui.BaseFragment

class FlashFragment : BaseFragment() {
    private lateinit var recyclerView: RecyclerView
    private lateinit var viewAdapter: RollCallAdapter

    val noResultsMessage = "Tap + to start a Flash."

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val root = inflater.inflate(R.layout.fragment_generic_recycler_only, container, false)

        // Without this, the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called.
        setHasOptionsMenu(true)

        viewAdapter = RollCallAdapter()

        recyclerView = root.findViewById<RecyclerView>(R.id.generic_recycler).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = viewAdapter

            val dividerItemDecoration = DividerItemDecoration(
                context,
                LinearLayoutManager.VERTICAL
            )

            // If the custom drawable can't be found, the decoration keeps its default divider.
            ContextCompat.getDrawable(
                context,
                R.drawable.custom_divider
            )?.let { dividerItemDecoration.setDrawable(it) }

            addItemDecoration(dividerItemDecoration)
        }

        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Fetching here rather than earlier means recyclerView and viewAdapter are already
        // initialised when the callback runs.
        fetchRollCalls()
    }

    override fun onRefreshAction() {
        super.onRefreshAction()
        fetchRollCalls()
    }

    private fun fetchRollCalls() {
        // With no current user, nothing is shown: no loading indicator appears and the list keeps
        // its old content.
        AppManager.getCurrentUser { user ->
            if (user != null) {
                showLoading()

                // The non-null assertion throws if the user has no companyID.
                RollCallManager.getRollCalls(user.companyID!!, user.role) { rollCalls, error ->
                    hideLoading()
                    if (error != null) {
                        handleNoResultsVisibility(
                            recyclerView,
                            "Failed to load flashes:",
                            error
                        )
                    } else {
                        // A null list with no error leaves the previous dataset in place, but the
                        // empty-message check still runs against it.
                        if (rollCalls != null) viewAdapter.setDataset(rollCalls)
                        handleNoResultsVisibility(recyclerView, noResultsMessage, null)
                    }
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Existing items are cleared before the base class and flash_menu add theirs.
        menu.clear()
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.flash_menu, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // After this navigation, control still reaches the NavigationUI check below, which handles
        // items whose id matches a destination.
        if (item.itemId == R.id.flash_menu_create_new) {
            val action = FlashFragmentDirections.actionFlashToCreate()

            findNavController().navigate(action)
        }

        val navController = requireView().findNavController()

        return NavigationUI.onNavDestinationSelected(item, navController) ||
                super.onOptionsItemSelected(item)
    }
}
