package com.elronix.crisis.ui.forms

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elronix.crisis.R
import com.elronix.crisis.adapters.FormAdapter
import com.elronix.crisis.managers.FormManager
import com.elronix.crisis.models.Form
import com.elronix.crisis.ui.BaseFragment
import com.elronix.crisis.utils.DialogHelper

/**
 * A fragment that displays the company's forms in a vertical [RecyclerView] list.
 *
 * Form definitions are retrieved via [FormManager] and shown through a [FormAdapter];
 * a placeholder message is shown when there are no results.
 */
class FormsFragment : BaseFragment() {

  private lateinit var viewAdapter: FormAdapter

  private lateinit var recyclerView: RecyclerView
  private val noResultsMessage = "No forms found..."

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    // Inflate the layout
    val view = inflater.inflate(R.layout.fragment_generic_recycler_only, container, false)

    // Both lateinit fields are assigned here, before onViewCreated calls fetchForms. Any read of
    // them before this point throws.
    viewAdapter = FormAdapter()
    recyclerView = view.findViewById<RecyclerView>(R.id.generic_recycler).apply {
      layoutManager = LinearLayoutManager(context)
      adapter = viewAdapter

      // Add visual separation between list items
      val divider = DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
      // If the drawable cannot be resolved, the divider keeps its default drawable instead of
      // failing.
      ContextCompat.getDrawable(context, R.drawable.custom_divider)?.let {
        divider.setDrawable(it)
      }
      addItemDecoration(divider)
    }

    return view
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // The fetch starts only after the view exists, so the callback can touch recyclerView and
    // viewAdapter.
    fetchForms()
  }

  override fun onRefreshAction() {
    super.onRefreshAction()
    fetchForms()
  }

  /**
   * Fetches the company's forms.
   *
   * Shows the loading state, queries [FormManager] for the company's form
   * definitions and hides the loading state once the request completes.
   * On success the results are passed to [refreshAdapterUI]; on failure an
   * error dialog is shown and [refreshAdapterUI] is called with null, leaving
   * the current adapter data unchanged.
   */
  private fun fetchForms() {
    showLoading()
    // Loading is hidden before branching, so the indicator clears on both success and error.
    FormManager.getCompanyForms { forms, error ->
      hideLoading()
      if (error != null) {
        DialogHelper.showError(context = context, message = error)
        // Passing null keeps the previously shown forms while still re-evaluating the placeholder.
        refreshAdapterUI(null)
      } else {
        refreshAdapterUI(forms)
      }
    }
  }

  /**
   * Synchronizes the RecyclerView data and visibility with the fetched results.
   *
   * Updates the adapter when a list is given and triggers the
   * [handleNoResultsVisibility] helper to toggle between the list view and a
   * "No Data" placeholder.
   *
   * @param list The list of [Form] objects to display, or null if no data was found.
   */
  private fun refreshAdapterUI(list: List<Form>?) {
    hideLoading()
    if (list != null) {
      viewAdapter.setDataset(list)
    }
    // This runs even when list is null, so the placeholder reflects whatever the adapter already
    // holds.
    handleNoResultsVisibility(recyclerView, noResultsMessage, null)
  }
}
