/*
 * Reads and writes task documents in the Firestore "tasks" collection through static companion
 * functions that answer through callbacks with either a result or an error message, never both.
 * Reads fetch many documents in parallel and wait for all of them. Writes go through batches, so
 * every change in one call commits together or not at all. Creating tasks and linking them to a
 * plan takes two calls in order: uploadNewTasks hands back references, which
 * setNewTasksEmergencyPlanRef then needs.
 */
package com.elronix.crisis.managers

import android.util.Log
import com.google.android.gms.tasks.Tasks
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.elronix.crisis.models.Task

class TasksManager {
    companion object{
        private const val TAG = "Tasks Manager"
        internal val dbTasks: CollectionReference = Firebase.firestore.collection("tasks")

        /////////////FIREBASE READ FUNCTIONS///////////////////////

        fun getTasks(listOfTaskIDs: List<String>, callback: (tasks: List<Task>?, error: String?) -> Unit)
        {
            Log.e("TEST", "listOfTaskIDs = ${listOfTaskIDs}")
            // One pending read per ID, and whenAllSuccess keeps its results in the same order, so
            // the returned list follows listOfTaskIDs.
            val tasks = arrayListOf<com.google.android.gms.tasks.Task<DocumentSnapshot>>()

            listOfTaskIDs.forEach {
                tasks.add(dbTasks.document(it).get())
            }

            // Succeeds only when every read succeeds; a single failed read goes to the failure
            // listener and no partial list is returned.
            Tasks.whenAllSuccess<DocumentSnapshot>(tasks).addOnSuccessListener { resultList ->
                val listOfTasks = arrayListOf<Task>()

                for (document in resultList) {
                    Log.d(TAG, "${document.id} => ${document.data}")
                    val taskDTO: Task? = document.toObject(Task::class.java)

                    // toObject gives null for an ID with no stored document, so missing tasks are
                    // dropped silently and the result can be shorter than the ID list.
                    if(taskDTO != null)
                        listOfTasks.add(taskDTO)
                }

                callback(listOfTasks, null)
            }.addOnFailureListener {
                Log.e(TAG, "getTasks from idList (Threaded Batch) - Exception: ${it.message}")
                callback(null, it.message)
            }
        }

        /////////////FIREBASE WRITE FUNCTIONS///////////////////////

        fun uploadNewTasks(tasks: List<Task>, callback: (taskRefs: List<DocumentReference>?, error: String?) -> Unit)
        {
            Log.e("TEST", "Creating new tasks...")

            val taskRefs: ArrayList<DocumentReference> = arrayListOf()

            Firebase.firestore.runBatch { batch ->

                tasks.forEach(){
                    val taskRef =  dbTasks.document()

                    // Copies the generated ID into the caller's Task, so the stored document
                    // carries its own ID and the caller's objects are changed in place.
                    it.id = taskRef.id

                    batch.set(taskRef, it)

                    // Filled while the batch is built, so by the time the success listener runs it
                    // holds one reference per task, in input order.
                    taskRefs.add(taskRef)
                }
            }.addOnSuccessListener {
                callback(taskRefs, null)
            }.addOnFailureListener {
                callback(null, "Failed to upload new tasks.")
            }
        }

        fun setNewTasksEmergencyPlanRef(taskRefs: List<DocumentReference>, planRef: DocumentReference, callback: (error: String?) -> Unit)
        {
            Firebase.firestore.runBatch { batch ->

                taskRefs.forEach(){
                    // Unlike set, update fails when the document does not exist, and that fails
                    // the whole batch.
                    batch.update(it, "emergencyPlan", planRef)
                }

            }.addOnSuccessListener {
                callback(null)
            }.addOnFailureListener {
                callback("Failed to setNewTasksEmergencyPlanRef")
            }
        }
    }
}
