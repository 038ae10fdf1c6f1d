package com.elronix.crisis.managers

import android.util.Log
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.Source
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.firestore.ktx.toObject
import com.google.firebase.firestore.ktx.toObjects
import com.google.firebase.ktx.Firebase
import com.elronix.crisis.models.User
import com.elronix.crisis.models.UserGroup
import com.elronix.crisis.models.fullName
import kotlin.random.Random

class UserManager {

    companion object {

        private const val TAG = "User Manager"

        // Local Cache
        private val cachedUsers = ArrayList<User>()

        fun removeCurrentUserDataFromCache() {

            // Get document reference for the current user, exit if there is none
            val userRef = AppManager.currentUserRef ?: return

            Log.e("TEST", "Attempting to removeCurrentUserDataFromCache...")

            // Remove the current user from the local cache
            removeUserFromCache(userRef)
        }

        /**
         * Only the first entry with a matching reference is removed.
         */
        internal fun removeUserFromCache(userRef: DocumentReference){

            // Check if the user exist within the local cache
            var cachedUser = cachedUsers.find { it.reference == userRef }

            // If the user is found...
            if(cachedUser != null){

                // Remove the user from the local cache list
                cachedUsers.remove(cachedUser)

                Log.e("TEST", "removeUserFromCache: ${cachedUser.fullName}")
            }
        }

        // Fetch a list of users from the server
        fun getAllUsers(refList: List<DocumentReference>, callback: (List<User>) -> Unit) {

            // User List
            val userList = arrayListOf<User>()

            // Current fetched users count
            var currentUsersFetched = 0

            // An empty refList has nothing to wait for, so the callback gets the empty list at
            // once.
            if (refList.isEmpty()) callback(userList)

            // Loop through each reference in the list
            for(ref in refList) {

                // Fetch user from server
                UserManager.getUser(ref) {

                    // Append user to list if one was found
                    it?.let { userList.add(it) }

                    // Increase user fetched count
                    currentUsersFetched++

                    // If user fetched count is equal to list of references...
                    if(currentUsersFetched == refList.size){

                        // Runs only after every reference has answered, so users that failed or
                        // were missing are simply left out of the list.
                        callback(userList)
                    }
                }
            }
        }

        // Fetch a list of users from the local cache
        fun getCachedUsers(refList: List<DocumentReference>, callback: (List<User>) -> Unit) {

            // User List
            val userList = arrayListOf<User>()

            // Current fetched users count
            var currentUsersFetched = 0

            // As in getAllUsers, an empty refList calls back at once with the empty list.
            if (refList.isEmpty()) callback(userList)

            // Loop through each reference in the list
            for(ref in refList) {

                // Fetch each user reference from the local cache
                UserManager.getCachedUser(ref) {

                    // Append user to list if one was found
                    it?.let { userList.add(it) }

                    // Increase user fetched count
                    currentUsersFetched++

                    // If user fetched count is equal to list of references...
                    if(currentUsersFetched == refList.size){

                        // Same counting rule as getAllUsers: it waits for every reference and
                        // drops nulls.
                        callback(userList)
                    }
                }
            }
        }

        fun getUser(reference: DocumentReference, isCacheAllowed: Boolean? = false, callback: (User?) -> Unit) {

            // A null isCacheAllowed behaves like false, so by default the server is always asked.
            if(isCacheAllowed == true) {

                // Check if the user exist within the local cache
                var cachedUser = cachedUsers.find { it.reference == reference }

                if (cachedUser != null){

                    Log.e("TEST", "Getting Local Cached User: " + cachedUser.fullName)

                    callback(cachedUser)
                    return
                }
            }

// Fetch the user from the server
            reference.get()
                .addOnSuccessListener {

                    try {

                        // Convert the document snapshot into a User object
                        val user = it.toObject<User>()

                        // If the user is not null...
                        if (user != null) {

                            Log.e(TAG, "Fetched User data from server: ${user.fullName}")

                            // Check if the user exist within the local cache
                            var cachedUser = cachedUsers.find { it.reference == reference }

                            // If the user is found...
                            if(cachedUser != null){

                                // Remove the user from the local cache list
                                removeUserFromCache(reference)

                                // Add the user to the local cache list
                                cachedUsers.add(user)

                                Log.e(TAG, "Updated existing user in local cache: ${user.fullName}")
                            }
                            else {

                                // Add the user to the local cache list
                                cachedUsers.add(user)

                                Log.e(TAG, "Adding user to local cache: ${user.fullName}")
                            }
                        }

                        // A missing document gives a null user here, which is passed on without
                        // touching the cache.
                        callback(user)
                    }
                    catch(e: Exception) {

                        Log.e(TAG, "Failed to parse USER data:", e)
                        callback(null)
                    }
                }
                .addOnFailureListener {

                    Log.e(TAG, "Fetch User - Exception: ${it.message}")
                    callback(null)
                }
        }

        fun getUser(userId: String, callback: (User?) -> Unit) {

            // This overload never passes isCacheAllowed, so it always goes to the server.
            var userRef = AppManager.userRef.document(userId)

            getUser(userRef){
                callback(it)
            }
        }

        /**
         * This reads Firestore's on-device cache, not the cachedUsers list, and fails when the
         * document has never been fetched.
         */
        fun getCachedUser(reference: DocumentReference, callback: (User?) -> Unit) {

            // Fetch the user from the local cache
            reference.get(Source.CACHE)
                .addOnSuccessListener {

                    Log.e(TAG, "Fetched User data from server cache.")

                    try {
                        // Convert the document snapshot into a User object
                        val user = it.toObject<User>()

                        callback(user)
                    }
                    catch(e: Exception) {

                        Log.e(TAG, "Failed to parse USER data:", e)
                        callback(null)
                    }
                }
                .addOnFailureListener {

                    Log.e(TAG, "Fetch Cached User - Exception: ${it.message}")
                    callback(null)
                }
        }

        fun getUserByAgoraId(agoraId : String, callback: (User?) -> Unit){

            Log.e("TEST", "getUserByAgoraId() - " + agoraId)

            // A non-numeric agoraId throws NumberFormatException here, before any query runs and
            // without calling the callback.
            val agoraIdValue = Integer.parseInt(agoraId)

            Firebase.firestore.collection("users")
                .whereEqualTo("agoraID", agoraIdValue)
                .get()
                .addOnSuccessListener { result ->

                    // Convert the users found with the Agora ID
                    val users = result.toObjects<User>()

                    users.forEach{
                        Log.e("TEST", "agora id user = " + it.fullName)
                    }

                    // There can only be a single user found
                    if(users.size == 1) {
                        callback(users.first())
                    }
                    else {
                        callback(null)
                    }
                }
                .addOnFailureListener{
                    callback(null)
                }
        }

        fun getPersonalTeams(userRef : DocumentReference, callback: (List<UserGroup>?) -> Unit){

            // Reference to user groups collection
            val usersTeamsQuery = Firebase.firestore.collection("userGroups")
                .whereArrayContains("users", userRef)

            // The result holds every group whose users array contains this reference. An empty
            // result gives an empty list, while a failed query gives null.
            usersTeamsQuery.get()
                .addOnSuccessListener { userGroupQuerySnapshot ->

                    val teams = userGroupQuerySnapshot.toObjects<UserGroup>()
                    callback(teams)
                }
                .addOnFailureListener {
                    callback(null)
                }
        }

        // RANDOM --------------------

        fun generateUniqueAgoraID(callback: (Int) -> Unit) {

            // Generate a new ID value
            Log.e(TAG, "Generating new Agora ID...")

            // Each value lies in 1 to 999,999,999 because the upper bound of nextInt is exclusive.
            val idList = ArrayList<Int>(5)
            for(i in 0 until 5){
                idList.add(Random.nextInt(1, 1000000000))
            }

            val newId = idList.shuffled().first()

            AppManager.userRef
                .whereEqualTo("agoraID", newId)
                .get()
                .addOnSuccessListener {

                    // Check if there are any user data with the same identification value
                    val users = it.documents

                    if (users.size == 0) {
                        callback(newId)
                    }
                    else {
                        // ID already taken, try again
                        generateUniqueAgoraID(callback)
                    }
                }
                .addOnFailureListener {
                    // Give benefit of the doubt
                    Log.e(TAG, "Agora ID - onFailure (falling back to this ID)", it)
                    // On a query failure the ID is returned unchecked, so it may already belong to
                    // another user.
                    callback(newId)
                }
        }
    }
}
