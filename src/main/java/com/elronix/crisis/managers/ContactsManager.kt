/*
 * Reads and writes people and team data in Firestore. It lists users, lists teams and creates a
 * team. Each operation is asynchronous and reports through a callback instead of a return value.
 * getUsers and getTeams hand back an empty list when the query fails, while createTeam passes null
 * on success and the error message on failure. createTeam waits for AppManager.getCurrentUser,
 * because the new group's company, leader and contact fields come from that user.
 */
package com.elronix.crisis.managers

import android.util.Log
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.firestore.ktx.toObject
import com.google.firebase.ktx.Firebase
import com.elronix.crisis.models.User
import com.elronix.crisis.models.UserGroup
import com.elronix.crisis.models.fullName

/*
 * This class manages data related to Contacts or People.
 * It calls FirebaseFirestore directly.
 */
class ContactsManager {
    companion object {
        private const val TAG: String = "Contacts Manager"

        /**
         * Queries active, undeleted users, optionally narrowed to one company, or from all
         * companies when companyId is null. The 250-document cap applies before self and Root
         * users are removed, so fewer than 250 may come back even when more exist.
         */
        fun getUsers(
            companyId: String? = null,
            isFilterOutSelf: Boolean? = true,
            callback: (List<User>) -> Unit
        ) {
            var query = Firebase.firestore.collection("users")
                .whereEqualTo("deactivated", false)
                .whereEqualTo("deleted", false)
                .limit(250)

            if (companyId != null) {
                query = query.whereEqualTo("companyID", companyId)
            }

            query.get()
                .addOnSuccessListener { result ->
                    try {
                        val mutableListResult: MutableList<User> = mutableListOf()

                        //Loop through each returned User to see the details
                        for (doc in result.documents) {
                            // Each document is parsed on its own, so one malformed user is logged
                            // and skipped instead of discarding the whole list.
                            try {
                                val user: User? = doc.toObject<User>()
                                if (user != null) {
                                    mutableListResult.add(user)
                                }
                            } catch (e: Exception) {
                                Log.e(TAG, "A individual user's data failed to parse (format issues)")
                            }
                        }

                        // Drop the current user if requested, and always drop Root users
                        val filteredMutableListResult : MutableList<User> = mutableListResult.toMutableList()
                        // A null isFilterOutSelf counts as false here, so only an explicit or
                        // default true drops the caller.
                        if (isFilterOutSelf == true) {
                            val currentUserRef: DocumentReference? = AppManager.getCurrentUserRef()
                            // Users are matched by reference equality, so if there is no current
                            // user ref, only users whose reference is also null are removed.
                            filteredMutableListResult.removeAll { it.reference == currentUserRef }
                        }
                        filteredMutableListResult.removeAll { it.role == "Root" }


                        // If lastName is nullable, users without one sort first, because sortBy
                        // orders nulls before values.
                        filteredMutableListResult.sortBy { it.lastName}
                        val filteredList : List<User> = filteredMutableListResult.toList()
                        callback(filteredList)

                    } catch (e: Exception) {
                        // Any other failure while filtering or sorting also yields an empty list,
                        // matching the query-failure path below.
                        Log.e(TAG, "Failed to parse USER data:", e)
                        callback(emptyList<User>())
                    }

                }
                .addOnFailureListener { exception ->
                    Log.e(TAG, "Error getting Users.", exception)
                    // As when the result cannot be handled, the caller gets an empty list.
                    callback(emptyList<User>())
                }
        }

        /**
         * Unlike getUsers, this requires a company id and returns every matching group with no
         * limit, filtering or sorting.
         */
        fun getTeams(companyId: String, callback: (List<UserGroup>) -> Unit) {
            Firebase.firestore.collection("userGroups")
                .whereEqualTo("companyID", companyId)
                .get()
                .addOnSuccessListener { result ->
                    val queryResultCount = result.count()

                    Log.e(TAG, "getTeams() - result count: $queryResultCount")
                    val teams : List<UserGroup> = result.toObjects(UserGroup::class.java)
                    callback(teams)
                }
                .addOnFailureListener { exception ->
                    Log.e(TAG, "Error getting Teams.", exception)
                    // The caller gets an empty list, so it stops loading and shows no teams.
                    callback(emptyList<UserGroup>())
                }
        }

        /**
         * The group is written even when no current user resolves; its company, email, leader and
         * phone fields are then null.
         */
        fun createTeam(teamName: String, userList: List<User>, callback: (String?) -> Unit) {
            AppManager.getCurrentUser { currentUser ->
                val userGroup = UserGroup()
                userGroup.companyID = currentUser?.companyID
                userGroup.email = currentUser?.email
                userGroup.leader = currentUser?.fullName
                userGroup.phoneNumber = currentUser?.phoneNumber
                userGroup.name = teamName
                userGroup.users = userList.map {
                    // Every member must already carry a reference. A null one makes this throw
                    // before anything is written, and the callback is never called.
                    it.reference!!
                }.toMutableList()

                //now add it to the database
                Firebase.firestore.collection("userGroups")
                    .add(userGroup)
                    .addOnSuccessListener {
                        // Null signals success, and the new document's id is not passed back.
                        callback(null)
                    }
                    .addOnFailureListener {
                        callback(it.message)
                    }
            }


        }
    }
}
