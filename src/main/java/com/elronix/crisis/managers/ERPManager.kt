package com.elronix.crisis.managers

import android.util.Log
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.ktx.Firebase
import com.elronix.crisis.models.EmergencyPlan
import com.elronix.crisis.models.Task
import com.elronix.crisis.models.Template
import com.elronix.crisis.models.User
import com.elronix.crisis.models.fullName
import com.elronix.crisis.models.logging.ChecklistLog

class ERPManager {

    companion object {
        private val dbPlans = Firebase.firestore.collection("emergencyPlans")
        private const val TAG = "ERP Manager"

        fun createFromTemplate(template: Template,
                               usersList: List<User>,
                               callback: (newPlan: EmergencyPlan?, error: String?) -> Unit) {
            // Without a signed-in user reference nothing is read or written; the callback receives
            // only the error.
            val currentUserRef = AppManager.currentUserRef ?: return callback(null, "Failed to retrieve your User data, please logout and sign back in to reauthorize your data.")
            val newPlan = EmergencyPlan(template)
            newPlan.deactivated = false
            newPlan.isArchived = false
            newPlan.isActive = true
            newPlan.leader = currentUserRef
            newPlan.createdByRole = AppManager.userRole
            // Every user passed in must carry a reference, or this throws before any task is
            // copied.
            newPlan.assignedTeam = usersList.map { it.reference!! }
            // The creator is appended to the team, so it appears twice if usersList already
            // contains it.
            newPlan.users = newPlan.assignedTeam!!.plus(currentUserRef)
            newPlan.tasks = null

            // Step 1: Get all tasks for this template.
            val templateTaskIDs = template.tasks!!.map { it.id }
            TasksManager.getTasks(templateTaskIDs) { templateTasks, error->
                if (error == null && templateTasks != null) {
                    // Step 2: Since successful, map over list of tasks copying parts over
                    // ... into a new list and upload them to firestore.
                    val newTasksList = arrayListOf<Task>()
                    for (task in templateTasks) {
                        // Name, description, assigned user and the assignee's name come from the
                        // template task; completion state starts fresh.
                        val newTask = Task()
                        newTask.name = task.name
                        newTask.description = task.description
                        newTask.assignedUser = task.assignedUser
                        newTask.taskUser = task.taskUser
                        newTask.isComplete = false
                        newTask.dateCompleted = null
                        // id and emergencyPlan are cleared because they are only known after the
                        // task and plan uploads.
                        newTask.id = null
                        newTask.emergencyPlan = null
                        newTasksList.add(newTask)
                    }
                    // Step 3: With a new list of tasks, upload to Firestore.
                    TasksManager.uploadNewTasks(newTasksList) { newTasksRefs, uploadError ->
                        if (uploadError == null && newTasksRefs != null) {
                            // Step 4: Assign the uploaded tasks to the new plan for upload.
                            newPlan.tasks = newTasksRefs

                            // Step 5: Upload the new plan to Firestore to obtain the reference
                            // ... of the plan. SET EXTRA fields of that plan. Then call the
                            // notification function to alert users about the new plan.
                            val newPlanRef = dbPlans.document()
                            // document() makes the ID locally, before any write, so the plan can
                            // store its own ID in the same set() call.
                            newPlan.id = newPlanRef.id // set new plan's ID field
                            newPlanRef.set(newPlan).addOnSuccessListener {
                                // The reference is only set once the write succeeds; the
                                // notification and log steps dereference it with !!.
                                newPlan.reference = newPlanRef // manually set plan's reference
                                // Step 6: Set all tasks with the new plan's reference
                                TasksManager.setNewTasksEmergencyPlanRef(newTasksRefs, newPlanRef) { planRefError ->
                                    if (planRefError != null)
                                        // Here the plan is saved but its tasks may lack the plan
                                        // reference; the plan is returned with the error and no
                                        // notification is sent.
                                        callback(newPlan, planRefError)
                                    else {
                                        // Recipients are usersList only, so the creator appended
                                        // to users is not notified.
                                        sendChecklistPushNotification(newPlan, usersList, true)
                                        callback(newPlan, null)
                                    }
                                }
                            }.addOnFailureListener {
                                // Tasks uploaded in step 3 stay in Firestore without a plan when
                                // this write fails.
                                callback(null, it.message)
                            }
                        }
                        else callback(null, "Failed to upload new tasks.")
                    }
                }
                else callback(null, "Failed to copy over tasks from template.\n\n$error")
            }
        }

        /**
         * Get a specific emergency plan given a DocumentReference.
         * @param ref: DocumentReference => The document's ID or reference to lookup in
         * the emergencyPlans collection.
         * @param callback: (plan: EmergencyPlan?, error: String?) -> Unit => Returns EmergencyPlan
         * object if successful, otherwise returns a string explaining the error.
         */
        fun getPlan(ref: DocumentReference, callback: (plan: EmergencyPlan?, error: String?) -> Unit) {
            ref.get().addOnSuccessListener { docSnapshot ->
                val plan = docSnapshot.toObject(EmergencyPlan::class.java)
                // toObject gives null for a missing document, so the callback can get (null,
                // null).
                callback(plan, null)
            }.addOnFailureListener {
                Log.e(TAG,"getPlan() Exception: ${it.message}")
                callback(null, it.message)
            }
        }

        /**
         * Get a list of emergency plans.
         * @param callback: (plans: List<EmergencyPlan>?, error: String?) -> Unit => Returns list of
         * plans or an error message explaining the failure.
         */
        fun getActivePlans(callback: (plans: List<EmergencyPlan>?, error: String?) -> Unit) {
            AppManager.getCompanyId {
                if (it != null) {
                    // Deactivated plans are filtered by the query, archived ones afterwards on the
                    // device.
                    dbPlans.whereEqualTo("companyID", it)
                            .whereEqualTo("deactivated", false)
                            .get()
                            .addOnSuccessListener {
                                val plans = it.toObjects(EmergencyPlan::class.java)
                                Log.e("TEST", "getActivePlans (before isArchive filter) = ${plans.size}")
                                val erps = plans
                                        .asSequence()
                                        .filter { !it.isArchived }
                                        .toList()
                                Log.e("TEST", "getActivePlans (after isArchive filter) = ${erps.size}")
                                callback(erps, null)
                            }.addOnFailureListener { exception ->
                                Log.e(TAG,"getERPs failed: ${exception.message}")
                                callback(null, exception.message)
                            }
                }
                else callback(null,"Unknown Company ID")
            }
        }

        fun sendChecklistPushNotification(plan: EmergencyPlan,
                                          usersList: List<User>,
                                          isNewChecklist: Boolean = false) {

            // A new plan has isActive set to true, so its title reads "activated".
            val notificationTitle = if (plan.isActive)
                "Checklist: '${plan.name}' has been activated."
            else "Checklist: '${plan.name}' has been deactivated."

            // 1. Add notification history documents for all users.
            try {
                // The try block also catches a user without a reference; only the history entries
                // are skipped, and steps 2 and 3 still run.
                val usersRefList = usersList.map { it.reference!! }
                NotificationsManager.createNotificationHistory(usersRefList, notificationTitle, plan.reference)
            }
            catch (e: Exception) {
                Log.e(TAG, "Notification History Exception:", e)
            }

            // 2. Get device tokens (if any) and call the Firebase Function for push notification.
            NotificationsManager.getTokensByUsersList(usersList) {
                // "id" and "reference" carry the same plan ID, which is null while the plan has no
                // reference.
                val params = hashMapOf(
                        "name" to plan.name,
                        "users" to it,
                        "id" to plan.reference?.id,
                        "isActive" to plan.isActive,
                        "isPractice" to plan.isPractice,
                        "reference" to plan.reference?.id,
                        "collection" to "checkList",
                        "message" to notificationTitle
                )
                // The call result is only logged; callers of this method never learn whether the
                // push succeeded.
                val function = FirebaseFunctions.getInstance().getHttpsCallable("alertUsers")
                function.call(params).addOnSuccessListener {
                    Log.e(TAG, "Push Notification (Checklist): 'alertUsers' Function - onSuccess: $notificationTitle")
                }.addOnFailureListener {
                    Log.e(TAG, "Push Notification (Checklist): 'alertUsers' Function - onFailure: $notificationTitle", it)
                }
            }

            // 3. Log this action.
            AppManager.getCurrentUser { user ->
                val log: ChecklistLog
                // A new checklist is logged as created, whatever its active state.
                if (isNewChecklist) {
                    val action = ChecklistLog.Type.created.toString()
                    val details = "${plan.name} checklist was created by ${user?.fullName}"
                    // The plan must already have a reference, or this throws inside the user
                    // callback.
                    log = ChecklistLog(action, details, plan.reference!!, usersList)
                }
                else if (plan.isActive) {
                    val action = ChecklistLog.Type.activated.toString()
                    val details = "${user?.fullName} activated the ${plan.name} checklist"
                    log = ChecklistLog(action, details, plan.reference!!, usersList)
                }
                else {
                    val action = ChecklistLog.Type.deactivated.toString()
                    val details = "${user?.fullName} deactivated the ${plan.name} checklist"
                    log = ChecklistLog(action, details, plan.reference!!, usersList)
                }
                LogManager.log(log)
            }
        }
    }
}
