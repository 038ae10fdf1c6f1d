/*
 * Shows one emergency plan or template: it loads the plan document by its Firestore path through
 * ERPManager, then fetches the plan's tasks by ID through TasksManager, and for non-templates
 * shows the leader fetched through UserManager. onViewCreated must read the navigation arguments
 * before refreshUI runs, since loading depends on planPath and isTemplate. The loading indicator
 * is shown when a load starts and hidden only when the task fetch settles or the plan load fails.
 * Task adapter callbacks route back into this fragment's loading and refresh methods. Admins get
 * menus to deactivate a plan, or to activate a template by picking users and naming the new plan.
 */
package com.elronix.crisis.ui.erp

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.navigation.findNavController
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.navigation.ui.NavigationUI
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.afollestad.materialdialogs.MaterialDialog
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.hbb20.GThumb
import com.elronix.crisis.MainActivity
import com.elronix.crisis.R
import com.elronix.crisis.adapters.TaskAdapter
import com.elronix.crisis.listeners.BaseAdapterListener
import com.elronix.crisis.managers.AppManager
import com.elronix.crisis.managers.ERPManager
import com.elronix.crisis.managers.TasksManager
import com.elronix.crisis.managers.UserManager
import com.elronix.crisis.models.EmergencyPlan
import com.elronix.crisis.models.Template
import com.elronix.crisis.models.User
import com.elronix.crisis.models.getFullName
import com.elronix.crisis.ui.BaseFragment
import com.elronix.crisis.ui.views.UserPickerListener
import com.elronix.crisis.ui.views.UserPickerSheetDialog
import com.elronix.crisis.utils.DialogHelper

class PlanDetailsFragment : BaseFragment() {
    private val TAG = "PlanDetails"
    /**
     * Supplies planRefPath, planName and isTemplate, which are read in onViewCreated.
     */
    private val args : PlanDetailsFragmentArgs by navArgs()

    /**
     * Null until the first successful load; the menu actions read it with safe calls, so they may
     * show a "null" name before then.
     */
    private var plan: EmergencyPlan? = null

    /**
     * A Firestore document path, assigned in onViewCreated before the first refreshUI call.
     */
    private lateinit var planPath : String
    /**
     * Decides whether leader details are loaded and which admin menu is inflated.
     */
    private var isTemplate = false

    /**
     * Replaced by a plan-bound adapter each time a plan loads.
     */
    private lateinit var viewAdapter : TaskAdapter

    private lateinit var recyclerView: RecyclerView
    private lateinit var layoutLeader : LinearLayout
    private lateinit var textLeaderName : TextView
    private lateinit var imageLeader : GThumb

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Set up menu
        setHasOptionsMenu(true)

        val rootView = inflater.inflate(R.layout.fragment_plan_details, container, false).apply {
            // This first adapter has no plan; onCreateView runs before onViewCreated assigns
            // isTemplate, so it receives the default false.
            viewAdapter = TaskAdapter(
                isTemplate = isTemplate,
                listener = baseAdapterListener
            )

            recyclerView = findViewById<RecyclerView>(R.id.plan_details_recycler).apply {
                layoutManager = LinearLayoutManager(context)

                adapter = viewAdapter
            }

            // Hidden until a leader user has been fetched.
            layoutLeader = findViewById<LinearLayout>(R.id.plan_details_layout_leader).apply {
                visibility = View.GONE
            }

            textLeaderName = findViewById(R.id.plan_details_text_leader_name)
            imageLeader = findViewById(R.id.plan_details_leader_avatar)
        }

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Get the plan path passed into the fragment.
        planPath = args.planRefPath
        val planName = args.planName

        // Whether the plan is a template
        isTemplate = args.isTemplate

        // Set title
        val mainActivity = activity as MainActivity
        // Uses the name passed in the navigation arguments, so the title appears before the plan
        // itself loads.
        mainActivity.supportActionBar?.title = planName

        // Load the EmergencyPlan from the network.
        refreshUI()
    }

    //region UI Methods
    private fun refreshUI(){
        // Shown here and hidden in loadPlanDetails on failure, or in setupAndFetchTasks once tasks
        // are settled.
        showLoading()
        loadPlanDetails(planPath)
    }

    private fun loadPlanDetails(planPath: String) {
        val docRef = Firebase.firestore.document(planPath)

        // On success the loading indicator stays visible, because setupAndFetchTasks hides it once
        // the task fetch ends.
        ERPManager.getPlan(docRef) { result, msg ->
            if (result != null) {
                // Set the refreshed plan to the instance
                plan = result

                // The non-null assertion holds because plan was just set from a non-null result in
                // this callback.
                setupAndFetchTasks(plan!!)
                if(!isTemplate) {
                    setupLeaderUI(plan!!)
                }
            } else {
                hideLoading()
                Toast.makeText(context, msg ?: "Failed to load Plan Details", Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun setupAndFetchTasks(plan : EmergencyPlan) {
        // Sets up the task adapter without a dataset
        viewAdapter =  TaskAdapter(
            plan = plan,
            isTemplate = isTemplate,
            listener = baseAdapterListener
        )

        // Swapping the adapter discards any task list shown from a previous load.
        recyclerView.adapter = viewAdapter

        // Fetch the rest of the tasks after setting up the views.
        val tasks = plan.tasks

        // Only the IDs are kept; the full task objects are fetched separately by TasksManager.
        val ids = tasks?.map { task ->
            task.id
        }

        // A plan with no task list still clears the loading indicator, so the screen is not left
        // spinning.
        if (ids != null) {
            TasksManager.getTasks(ids) { result, msg ->
                // Hide the loading indicator here
                hideLoading()

                // A null result shows the manager's message; a non-null result replaces the
                // adapter's data.
                result?.let {
                    // Hand the new dataset off to the adapter.
                    viewAdapter.setDataset(result)
                } ?: run {
                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
                }
            }
        } else {
            hideLoading()
            Log.e(TAG, "No task IDs found.")
        }
    }

    /**
     * The leader row stays hidden if the plan has no leader reference or the user lookup returns
     * null.
     */
    private fun setupLeaderUI(plan : EmergencyPlan) {
        plan.leader?.let {
            leaderRef ->
            UserManager.getUser(leaderRef, callback = { leader ->
                leader?.let {
                    user ->
                    textLeaderName.text = user.getFullName()
                    imageLeader.loadThumbForName(user.profilePicture, user.firstName, user.lastName)
                    layoutLeader.visibility = View.VISIBLE
                }
            })
        }
    }
    //endregion

    //region Menu Methods
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing first removes items left by other fragments before this screen's admin menu is
        // added.
        menu.clear()
        super.onCreateOptionsMenu(menu, inflater)
        // Non-admins get no extra items for either a plan or a template.
        if(isTemplate) {
            if (AppManager.isAdmin()) {
                inflater.inflate(R.menu.template_details_admin_menu, menu)
            }
        } else {
            if (AppManager.isAdmin()) {
                inflater.inflate(R.menu.plan_details_admin_menu, menu)
            }
        }
    }

    /**
     * Each handled item still falls through to NavigationUI, and the method returns true only if
     * navigation or the superclass handles the item.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            // Asks for confirmation before the plan is deactivated.
            R.id.plan_details_menu_deactivate -> promptToDeactivate()

            // Opens the user picker; the chosen users arrive in userPickerListener.onFinish.
            R.id.template_details_menu_activate -> {
                val title = "Activating ${plan?.name}"
                val subtitle = "Please select users for this plan."
                UserPickerSheetDialog(
                    userPickerListener,
                    customTitle = title,
                    description = subtitle
                ).show(childFragmentManager, "UserPicker")
            }
        }

        val navController = requireView().findNavController()
        return NavigationUI.onNavDestinationSelected(item, navController) || super.onOptionsItemSelected(item)
    }

    /**
     * The dialog cannot be dismissed by tapping outside it, so it closes only through Yes or No.
     */
    private fun promptToDeactivate() {
        MaterialDialog(requireContext()).show {
            title(text = "Deactivate: ${plan?.name}")
            message(text = "Are you sure you want to deactivate this checklist?")
            cancelable(false)
            positiveButton(text = "Yes") { dialog ->
                dialog.dismiss()
                // On failure the user stays on this screen; only success navigates back.
                plan?.deactivatePlan(requireContext()) { success ->
                    if (success) {
                        // Navigate back to the previous page
                        findNavController().navigateUp()
                    }
                }
            }
            negativeButton(text = "No") { dialog ->
                dialog.dismiss()
            }
        }
    }

    private fun startArchivePlan() {
        val title = "Archive ${plan?.name}?"
        val message = "Please provide feedback on the performance of the team"

        DialogHelper.showTextEditor(
            context = requireContext(),
            dialogTitle = title,
            dialogDescription = message
        ) { newFeedback ->

            plan?.let {
                showLoading("Archiving...")
                it.archiveFromServer(
                    archiveNote = newFeedback
                ) { errorString ->
                    hideLoading()
                    if(errorString == null){
                        // Navigate back to the original fragment
                        findNavController().navigateUp()
                    } else {
                        DialogHelper.showError(requireContext(), errorString)
                    }
                }
            }
        }
    }
    //endregion

    private val baseAdapterListener = object: BaseAdapterListener {
        // Lets the task adapter drive the same loading indicator used by this fragment.
        override fun onShowLoading() {
            showLoading()
        }

        override fun onHideLoading() {
            hideLoading()
        }

        // Reloads the whole plan and its tasks, and replaces the adapter again.
        override fun onRefreshUI() {
            Log.e("TEST", "onRefreshUI!!!!")
            refreshUI()
        }
    }


    /**
     * Continues the template activation once users have been picked in the sheet.
     */
    private val userPickerListener = object: UserPickerListener {
        override fun onFinish(selectedUsers: List<User>) {
            // Falls back to "Checklist" for the dialog title when the plan or its name is null.
            val name = if(plan?.name != null) { plan?.name } else { "Checklist" }
            DialogHelper.showTextEditor(
                context = requireContext(),
                dialogTitle = "New $name",
                dialogDescription = "Please enter a unique name for this checklist.") { templateName ->

                if(templateName.isBlank()){
                    // A blank or whitespace-only name stops the flow, so no plan is created.
                    DialogHelper.showError(requireContext(), "You must enter a title to create a new checklist. \n\nPlease try again.")
                    return@showTextEditor
                }
                // Rename the template, then create and activate a plan from it
                val template = plan as Template
                // Renames the loaded object itself, so the in-memory template shown here carries
                // the new name afterwards.
                template.name = templateName

                // Stays visible until createFromTemplate calls back, whether or not it succeeds.
                showLoading("Activating Plan")

                ERPManager.createFromTemplate(
                    template = template,
                    usersList = selectedUsers) { plan, errorMsg ->
                        hideLoading()
                        // Any error message counts as failure and keeps the user on this screen.
                        if(errorMsg != null) {
                            DialogHelper.showError(context, errorMsg)
                        } else {
                            // Here plan is the callback's newly created plan, not the fragment's
                            // template field.
                            Toast.makeText(context, "\"${plan?.name}\" created.", Toast.LENGTH_LONG).show()
                            findNavController().navigateUp()
                        }
                }

            }
        }

        // Cancelling the picker leaves the template and the screen unchanged.
        override fun onCancel() {
            // Do nothing
        }

    }
}
