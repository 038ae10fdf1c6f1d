/*
 * App-wide static state and Firebase helpers for the session: it holds process-wide flags and
 * Firestore and Storage references, resolves the signed-in user, their role and company, logs out,
 * and uploads profile pictures. Everything lives in the companion object, so all callers share one
 * copy of these values. Most lookups chain: the Firebase Auth user gives a "users" document
 * reference, UserManager turns it into a User (refreshing userRole), and that user's companyID
 * leads to a "companies" document. Results come back through callbacks because the Firestore and
 * Storage tasks finish asynchronously. Every logout path ends in clearLocalDeviceData, which signs
 * out and opens LoginActivity.
 */
package com.elronix.crisis.managers

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import com.google.firebase.auth.ktx.auth
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.ktx.storage
import com.elronix.crisis.extensions.hideLoading
import com.elronix.crisis.extensions.showLoading
import com.elronix.crisis.models.Company
import com.elronix.crisis.models.User
import com.elronix.crisis.models.getFullName
import com.elronix.crisis.models.logging.UserLog
import com.elronix.crisis.ui.login.LoginActivity
import com.elronix.crisis.utils.DialogHelper
import com.elronix.crisis.utils.PreferencesHelper
import java.io.ByteArrayOutputStream
import java.util.HashMap
import java.util.Locale

class AppManager {

    companion object{
        private const val TAG = "App Manager"

        //Storage References
        val storageRef = Firebase.storage.reference

        //Database Collection References
        val databaseRef = Firebase.firestore
        /**
         * Same "users" collection that getCurrentUserRef and uploadPersonalProfilePicture reach
         * again through Firebase.firestore.
         */
        val userRef = databaseRef.collection("users")
        val messageLogRef = databaseRef.collection("messageLog")
        val messagesRef = databaseRef.collection("messages")

        var agoraManager : AgoraManager? = null
        @JvmName("getAgoraManagerFn") fun getAgoraManager() = agoraManager
        @JvmName("setAgoraManagerFn") fun setAgoraManager(manager: AgoraManager?) { agoraManager = manager }
        var hasUserExplicitlyEnteredBackgroundMode = false
        @JvmName("setHasUserExplicitlyEnteredBackgroundModeFn") fun setHasUserExplicitlyEnteredBackgroundMode(value: Boolean) { hasUserExplicitlyEnteredBackgroundMode = value }
        private var loggingIn = false
        fun isLoggingIn() = loggingIn
        fun setLoggingIn(value: Boolean) { loggingIn = value }
        var isSkipInAppUpdateCheck = false
        @JvmName("isSkipInAppUpdateCheckFn") fun isSkipInAppUpdateCheck() = isSkipInAppUpdateCheck
        @JvmName("setSkipInAppUpdateCheckFn") fun setSkipInAppUpdateCheck(value: Boolean) { isSkipInAppUpdateCheck = value }
        private var popupActive = false
        fun isPopupActive() = popupActive
        fun setPopupActive(value: Boolean) { popupActive = value }
        var waitingForCheckIn = false
        fun isWaitingForCheckIn() = waitingForCheckIn
        /**
         * Starts as "guest" and is overwritten by each getCurrentUser result, falling back to
         * "guest" whenever the user lookup yields null.
         */
        var userRole : String = "guest"
        var activeChatMessageLogID : String? = null
        @JvmName("setActiveChatMessageLogIDFn") fun setActiveChatMessageLogID(id: String?) { activeChatMessageLogID = id }

        /**
         * Drops the cached user, clears the two stored preference values and signs out of Firebase
         * Auth before opening LoginActivity, so the login screen starts with no session data.
         */
        internal fun clearLocalDeviceData(context: Context){
            UserManager.removeCurrentUserDataFromCache()
            val preferencesHelper = PreferencesHelper(context)
            preferencesHelper.appLastClosedTime = null
            preferencesHelper.originalFirebaseToken = null
            Firebase.auth.signOut()

            val loginActivity = Intent(context, LoginActivity::class.java)
            context.startActivity(loginActivity)

            // The caller is finished only when it is an Activity, which removes it from the back
            // stack; other contexts only start LoginActivity.
            if(context is Activity)
                context.finish()
        }

        /**
         * Fetches the user with the cache off so the fcmToken check below sees the server's
         * current tokens, and keeps the loading indicator up until one of the branches settles.
         */
        fun logoutAndReturnToLogin(context: Context){
            context.showLoading("Logging Out...")
            getCurrentUser(false) { user ->
                if(user != null){
                    // Assumes a loaded user always carries its document reference; the log entry
                    // is written before any token work.
                    LogManager.log(UserLog(UserLog.Type.signout.toString(), "${user.getFullName()} has signed out.", user.reference!!))
                    FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener { instanceIdResult ->
                        //Remove fcmToken from this user in database (to stop notifications),
                        // but only if this user has an "android" token and is for this current device.
                        if(user.fcmToken?.containsKey("android") == true && user.fcmToken?.get("android")?.contains(instanceIdResult.token) == true){
                            user.deleteFirebaseToken(instanceIdResult.token, true) { wasTokenDeletedSuccessfully ->
                                context.hideLoading()
                                // On a failed deletion the session is kept and an error is shown,
                                // so the user can retry instead of ending up signed out locally
                                // while still getting notifications.
                                if(wasTokenDeletedSuccessfully)
                                    clearLocalDeviceData(context)
                                else
                                    DialogHelper.showError(context, "Failed to logout, please check your Internet connection and try again.")
                            }
                        }
                        else{
                            context.hideLoading()
                            clearLocalDeviceData(context)
                        }
                    }
                        .addOnFailureListener {
                            // If this device's instance id cannot be read, the server token is
                            // left untouched and local data is still cleared.
                            context.hideLoading()
                            clearLocalDeviceData(context)
                        }
                }
                else{
                    //User is "broken"
                    context.hideLoading()
                    // Reached when no User could be loaded. The elvis runs clearLocalDeviceData
                    // when there is no auth user at all, and the catch covers exceptions thrown
                    // while building the update, so each branch still signs out locally.
                    try {
                        getCurrentUserRef()?.update("fcmToken", null)?.addOnSuccessListener {
                            Log.e(TAG, "Broken User - Successfully deleted 'fcmToken' data! Relogin to work!")
                            clearLocalDeviceData(context)
                        }?.addOnFailureListener {
                            Log.e(TAG, "Broken User - FAILED to delete 'fcmToken' data! MUST MANUALLY REMOVE TOKEN FROM SERVER DATABASE!!!")
                            clearLocalDeviceData(context)
                        } ?: clearLocalDeviceData(context)
                    }catch (e:Exception){
                        Log.e(TAG, "Broken User - FAILED to delete 'fcmToken' data! MUST MANUALLY REMOVE TOKEN FROM SERVER DATABASE!!!")
                        clearLocalDeviceData(context)
                    }
                }
            }
        }

        fun getIsPushMessagesSettingEnabled(context: Context) : Boolean{
            return PreferencesHelper(context).isMessageNotificationsEnabled()
        }

        /**
         * Case-insensitive check where any role other than guest or user counts: "Admin" or
         * "manager" gives true, "USER" gives false. It reads userRole as last set by
         * getCurrentUser, so before any lookup it is false.
         */
        fun isAdmin() : Boolean{
            return userRole.lowercase(Locale.ROOT) != "guest" && userRole.lowercase(Locale.ROOT) != "user"
        }

        /**
         * Uses the default cached lookup and passes null both when there is no user and when the
         * user has no companyID.
         */
        fun getCompanyId(callback : (String?) -> Unit){
            getCurrentUser { user ->
                callback(user?.companyID)
            }
        }

        fun getCompanyRef(callback : (DocumentReference?) -> Unit){
            getCompanyId { companyId ->
                companyId?.let {
                    // Only builds a reference and does not read it, so the company document may
                    // not exist.
                    callback((Firebase.firestore.collection("companies").document(it)))
                } ?: kotlin.run {
                    callback(null)
                }
            }
        }

        /**
         * Recomputed on each access, so it follows sign-in and sign-out changes.
         */
        val currentUserRef: DocumentReference? get() = getCurrentUserRef()

        @JvmName("getCurrentUserRefFn")
        fun getCurrentUserRef() : DocumentReference?{
            // The user document id is the Firebase Auth uid.
            Firebase.auth.currentUser?.let { firebaseUser ->
                return Firebase.firestore.collection("users").document(firebaseUser.uid)
            } ?: kotlin.run {
                return null
            }
        }

        /**
         * NOTE : DO NOT RUN THIS INSIDE A LOOP !!!
         */
        fun getCurrentUser(isCacheAllowed : Boolean? = true, callback: (User?) -> Unit){
            // isCacheAllowed is passed straight to UserManager; with no signed-in user the
            // callback gets null and userRole is left unchanged.
            getCurrentUserRef()?.let { ref ->
                UserManager.getUser(ref, isCacheAllowed) { user ->
                    userRole = user?.role ?: "guest"
                    callback(user)
                }
            } ?: kotlin.run {
                callback(null)
            }
        }

        /**
         * The callback runs only when vaccineTracking is exactly true; false or null makes the
         * method do nothing, with no callback and no dialog, while lookup errors are shown as
         * dialogs.
         */
        fun isCurrentCompanyTrackingVaccines(context: Context, callback : () -> Unit){
            getCurrentCompany { company, errMsg ->
                if(errMsg != null){
                    DialogHelper.showError(context, errMsg)
                }
                else{
                    company?.let {
                        if(it.vaccineTracking == true){
                            callback()
                        }
                    } ?: kotlin.run {
                        DialogHelper.showError(context, "Unknown Error getting company information.")
                    }
                }
            }
        }

        /**
         * Messages tell a missing company id apart from a failed company fetch, which passes the
         * Firestore error text.
         */
        fun getCurrentCompany(callback: (Company?, String?) -> Unit){
            getCompanyId { companyId ->
                companyId?.let {
                    getCompany(companyId) { company, errMsg ->
                        callback(company, errMsg)
                    }
                } ?: kotlin.run {
                    callback(null, "Failed to find Company Id.")
                }
            }
        }

        fun getCompany(companyId : String?, callback: (Company?, String?) -> Unit){
            companyId?.let {
                // For a missing document, toObject returns null, so the callback gets (null,
                // null); isCurrentCompanyTrackingVaccines reports that as an unknown error.
                Firebase.firestore.collection("companies").document(it).get().addOnSuccessListener { companyDoc ->
                    callback(companyDoc.toObject(Company::class.java), null)
                }.addOnFailureListener { err ->
                    callback(null, err.message)
                }
            } ?: kotlin.run {
                callback(null, "Failed to get Company ID from User data.")
            }
        }

        /**
         * Stores the image at users/<uid>/<uid>.jpeg, so a new upload replaces the previous file,
         * then writes the download URL to the user document. The callback gets (url, null) on
         * success or (null, message) on failure.
         */
        fun uploadPersonalProfilePicture(image: Bitmap, existingUserUpdateMap: HashMap<String, Any?>? = null, callback : (String?, String?) -> Unit){
            val userId = Firebase.auth.currentUser?.uid
            userId?.let {
                uploadImageToStorage(image, Firebase.storage.reference.child("users").child("$userId/$userId.jpeg")){ uri ->
                    uri?.let {
                        val userUpdateData = existingUserUpdateMap?.let {
                            // Mutates the caller's map, so profilePicture is saved in the same
                            // update as the caller's other fields.
                            it["profilePicture"] = uri.toString()
                            it.toMap()
                        } ?: kotlin.run {
                            mapOf<String, Any>(Pair("profilePicture", uri.toString()))
                        }

                        // Clears the user cache only after a successful write, so later
                        // getCurrentUser calls reload the new picture URL.
                        Firebase.firestore.collection("users").document(Firebase.auth.currentUser!!.uid).update(userUpdateData).addOnSuccessListener {
                            Log.e(TAG, "Updated User's profile picture.")
                            //Local User data cache is out of date
                            UserManager.removeCurrentUserDataFromCache()
                            callback(uri.toString(), null)
                        }.addOnFailureListener {
                            callback(null, "Failed to update user's profile picture URL.")
                        }
                    } ?: kotlin.run {
                        callback(null, "Failed to upload profile picture.")
                    }
                }
            } ?: kotlin.run {
                callback(null, "Failed to get User Id")
            }
        }

        /**
         * Two steps, upload and then download URL lookup; a failure in either gives null, so
         * callers cannot tell which step failed.
         */
        fun uploadImageToStorage(image : Bitmap, directoryRef: StorageReference, callback: (Uri?) -> Unit){
            val baos = ByteArrayOutputStream()
            // Quality 100 is the top of JPEG's 0–100 range, and the whole encoded image is held in
            // memory before upload.
            image.compress(Bitmap.CompressFormat.JPEG, 100, baos)
            val imageData = baos.toByteArray()

            directoryRef.putBytes(imageData).addOnSuccessListener {
                directoryRef.downloadUrl.addOnSuccessListener { uri ->
                    Log.e(TAG, "uploadImageToStorage() - downloadUrl = $uri")
                    callback(uri)
                }.addOnFailureListener {
                    callback(null)
                }
            }.addOnFailureListener {
                callback(null)
            }
        }
    }
}
