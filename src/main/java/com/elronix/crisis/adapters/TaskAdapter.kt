/*
 * Shows a list of tasks for an emergency plan and lets the user mark a task complete by tapping
 * its row. The adapter keeps its own list and creates one holder per row, passing each holder the
 * same plan, template flag and listener. A tap runs through checks on template mode, plan
 * activity, completion and assignment before calling markAsComplete on the task. On success the
 * holder writes a TaskLog, loads the plan's users and their tokens, and sends them the
 * "alertUsers" callable function, while the listener shows and hides loading and refreshes the
 * screen.
 */
package com.elronix.crisis.adapters

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.google.firebase.Timestamp
import com.google.firebase.functions.FirebaseFunctions
import com.elronix.crisis.R
import com.elronix.crisis.extensions.toSimpleDateTimeString
import com.elronix.crisis.listeners.BaseAdapterListener
import com.elronix.crisis.managers.AppManager
import com.elronix.crisis.managers.LogManager
import com.elronix.crisis.managers.NotificationsManager
import com.elronix.crisis.managers.UserManager
import com.elronix.crisis.models.EmergencyPlan
import com.elronix.crisis.models.Task
import com.elronix.crisis.models.getAssignedUserReference
import com.elronix.crisis.models.getFullName
import com.elronix.crisis.models.getUserCompletedReference
import com.elronix.crisis.models.logging.TaskLog
import com.elronix.crisis.utils.DialogHelper

/**
 * isTemplate is declared nullable but onCreateViewHolder unwraps it with !!, so callers must not
 * pass null explicitly; leaving the default false is fine.
 */
class TaskAdapter(
    private val initialData: List<Task>? = null,
    private val plan: EmergencyPlan? = null,
    private val isTemplate: Boolean? = false,
    private val listener: BaseAdapterListener
) : RecyclerView.Adapter<TaskAdapter.TaskViewHolder>() {
    /**
     * Holds its own copy of the task references, so later changes to the list passed in as
     * initialData or to setDataset do not show until setDataset is called again.
     */
    private var dataset: ArrayList<Task> = arrayListOf()

    init {
        if (initialData != null)
            dataset.addAll(initialData)
    }

    /**
     * Replaces the whole list and redraws every row, so no per-item change animations run.
     */
    fun setDataset(data: List<Task>) {
        dataset.clear()
        dataset.addAll(data)

        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TaskViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_task_item, parent, false)
        return TaskViewHolder(view, plan, isTemplate!!, listener)
    }

    override fun getItemCount(): Int {
        return dataset.size
    }

    override fun onBindViewHolder(holder: TaskViewHolder, position: Int) {
        holder.bindItem(dataset[position])
    }

    /**
     * Holds the task last bound in item, so onClick and completeTask act on whatever task the
     * recycled row shows now.
     */
    class TaskViewHolder(v: View, private val plan: EmergencyPlan?, private val isTemplate: Boolean, private val listener: BaseAdapterListener): RecyclerView.ViewHolder(v), View.OnClickListener {
        private var item: Task? = null

        init {
            v.setOnClickListener(this)
        }

        /**
         * Every view is set on each bind, including visibility and colour, so a recycled row
         * carries nothing over from the task it showed before.
         */
        fun bindItem(task: Task) {
            item = task

            val taskNameText = itemView.findViewById<TextView>(R.id.item_task_text_name)
            taskNameText.text = task.name ?: "Unknown Task"
            setTextComplete(taskNameText, task.isComplete)

            val taskDescText = itemView.findViewById<TextView>(R.id.item_task_text_description)
            if (!task.description.isNullOrBlank()) {
                taskDescText.text = task.description ?: ""
                taskDescText.visibility = View.VISIBLE
            } else
                taskDescText.visibility = View.GONE
            setTextComplete(taskDescText, task.isComplete)

            val taskStatusText = itemView.findViewById<TextView>(R.id.item_task_text_status)
            // Starts with the assignment text; for a non-template task that has a completion date,
            // the text below replaces it with completion details.
            taskStatusText.text = if (!task.taskUser.isNullOrEmpty()) "Assigned: ${task.taskUser}" else "Assigned: None"
            if (!isTemplate) {
                setTextComplete(taskStatusText, task.isComplete)
                // An empty string counts as not completed; the safe cast gives null for any value
                // that is not a Timestamp, which then shows as "Unknown Date".
                if (task.dateCompleted != null && task.dateCompleted != "") {
                    val completedTimestamp = task.dateCompleted as? Timestamp
                    val completedUserRef = task.getUserCompletedReference()
                    if (completedUserRef != null) {
                        // The user lookup is asynchronous, so the assignment text stays visible
                        // until the callback writes the completer's name and date, with "Unknown
                        // User" when the lookup returns no user.
                        UserManager.getUser(completedUserRef) { completedUser ->
                            taskStatusText.text = "Completed: ${completedUser?.getFullName() ?: "Unknown User"} (${completedTimestamp?.toDate()?.toSimpleDateTimeString() ?: "Unknown Date"})"
                        }
                    } else
                        taskStatusText.text = "Completed: Unknown User (${completedTimestamp?.toDate()?.toSimpleDateTimeString() ?: "Unknown Date"})"
                }
            }

            val taskCheckBox = itemView.findViewById<CheckBox>(R.id.item_task_check_box)
            taskCheckBox.isChecked = task.isComplete

            // The checkbox shows only when a plan is present and active; with a null plan it is
            // hidden, even though onClick still allows completion in that case.
            when {
                plan?.isActive == true -> taskCheckBox.visibility = View.VISIBLE
                else -> taskCheckBox.visibility = View.GONE
            }
        }

        /**
         * Template rows always use the normal colour; otherwise completed tasks use the faded
         * colour.
         */
        private fun setTextComplete(view: TextView, isComplete: Boolean) {
            when {
                isTemplate -> view.setTextColor(ContextCompat.getColor(itemView.context, R.color.textDark))
                isComplete -> view.setTextColor(ContextCompat.getColor(itemView.context, R.color.textDarkFaded))
                else -> view.setTextColor(ContextCompat.getColor(itemView.context, R.color.textDark))
            }
        }

        /**
         * Checks run in order: templates or an inactive plan get the inactive dialog; then an
         * already complete task gets an info dialog; then an assigned task completes directly,
         * while an unassigned one asks for confirmation first.
         */
        override fun onClick(source: View) {
            when {
                // Tasks without a plan count as active; templates always show the inactive dialog
                !isTemplate && (plan == null || plan.isActive) -> {
                    val task = item
                    if (task != null && task.isComplete) {
                        MaterialDialog(itemView.context)
                            .title(text = "Task is Complete")
                            .message(text = "This task has already been completed.\nIf it needs to be reset, please alert an administrator.")
                            .positiveButton { it.dismiss() }
                            .show()
                        return
                    }
                    // Plain equality on the two references; any mismatch, including a task
                    // assigned to someone else, goes to the confirmation dialog.
                    if (item?.getAssignedUserReference() == AppManager.getCurrentUserRef())
                        completeTask()
                    else {
                        MaterialDialog(itemView.context)
                            .title(text = "Complete unassigned task?")
                            .message(text = "You are about to complete a task that was not assigned to you. Complete anyway?")
                            .negativeButton(text = "No")
                            .positiveButton(text = "Yes") { completeTask() }
                            .show()
                    }
                }
                else -> {
                    DialogHelper.showSimpleDialog(itemView.context, "Inactive ERP", "This Emergency Response Plan is not currently active, you can not complete this task at this time.")
                    return
                }
            }
        }

        /**
         * Loading is hidden in the callback whether the call succeeds or fails; a null item skips
         * markAsComplete, so loading stays shown.
         */
        private fun completeTask() {
            listener.onShowLoading()

            item?.markAsComplete { success, error ->
                listener.onHideLoading()
                if (success) {
                    // The notification is started before the refresh, and item!! requires that
                    // item is still set when the callback runs.
                    sendTaskCompletionNotification(item!!)
                    listener.onRefreshUI()
                } else
                    DialogHelper.showError(itemView.context, error ?: "Failed to mark task as completed.")
            }
        }

        /**
         * Does nothing without a plan. The log entry unwraps the task, plan and current user
         * references with !!, and the user lookup unwraps plan.users, so each of these must be
         * set.
         */
        private fun sendTaskCompletionNotification(task: Task) {
            plan?.let {
                AppManager.getCurrentUser { currentUser ->
                    // Add log
                    LogManager.log(TaskLog(TaskLog.Type.taskCompletionChange.toString(), "${currentUser?.getFullName()} has changed task ${task.name} to complete.", task.reference!!, plan.reference!!, currentUser?.reference!!))

                    // Alert plans users
                    UserManager.getAllUsers(plan.users!!) { users ->
                        NotificationsManager.getTokensByUsersList(users) {
                            // The plan document id is sent under both "id" and "reference", and
                            // "collection" is always "emergencyPlan".
                            val data = hashMapOf(
                                "name" to (plan.name),
                                "users" to it,
                                "id" to plan.reference?.id,
                                "isActive" to plan.isActive,
                                "isDrill" to plan.isPractice,
                                "reference" to plan.reference?.id,
                                "collection" to "emergencyPlan",
                                "message" to "${currentUser.getFullName()} has marked ${plan.name}: ${task.name} as complete."
                            )

                            // The result of the call only goes to the log, at error level even on
                            // success; the user gets no feedback either way.
                            FirebaseFunctions.getInstance().getHttpsCallable("alertUsers")
                                .call(data)
                                .addOnSuccessListener {
                                    Log.e(javaClass.name, "Task Completed Notification: 'alertUsers' Function - onSuccess: ${plan.name} - ${task.name}")
                                }
                                .addOnFailureListener {
                                    Log.e(javaClass.name, "Task Completed Notification: 'alertUsers' Function - onFailure: ${plan.name} - ${task.name}", it)
                                }
                        }
                    }
                }
            }
        }
    }
}
