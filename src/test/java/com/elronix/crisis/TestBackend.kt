/*
 * Lets tests clear shared state and then seed or read Firestore, Auth and Storage synchronously.
 * Each helper that starts a Firebase task calls idle() right after, because listeners added
 * without an executor run on the main thread. They fire only when Robolectric's paused main looper
 * is drained, and values captured in local variables are read after that. Call reset() before
 * seeding.
 */
package com.elronix.crisis

import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.elronix.crisis.managers.AppManager
import com.elronix.crisis.managers.ChatManager
import com.elronix.crisis.managers.NotificationsManager
import com.elronix.crisis.managers.UserManager
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.ktx.storage
import org.robolectric.Shadows.shadowOf

/** Resets the backend stand-ins and the app's process-wide state, and seeds data through the stand-ins. */
object TestBackend {
    const val COMPANY = "company1"

    val db: FirebaseFirestore get() = FirebaseFirestore.getInstance()

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun reset() {
        FirebaseFirestore.resetForTests()
        FirebaseAuth.resetForTests()
        FirebaseStorage.resetForTests()
        FirebaseFunctions.resetForTests()
        // cachedUsers is a static field reached through reflection; clearing it keeps user objects
        // from an earlier test out of later lookups.
        UserManager::class.java.getDeclaredField("cachedUsers").apply { isAccessible = true }
            .let { (it.get(null) as MutableList<*>).clear() }
        ChatManager.messageLogsDatasource = null
        NotificationsManager.setNotificationHistoryDatasource(null)
        // A receiver left registered by an earlier test's screen must not hear this test's broadcasts.
        LocalBroadcastManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
        // Static state outlives a single test, so each AppManager flag is set back to a fixed
        // value, with userRole at guest.
        AppManager.agoraManager = null
        AppManager.hasUserExplicitlyEnteredBackgroundMode = false
        AppManager.setPopupActive(false)
        AppManager.isSkipInAppUpdateCheck = false
        AppManager.setLoggingIn(false)
        AppManager.waitingForCheckIn = false
        AppManager.userRole = "guest"
        AppManager.activeChatMessageLogID = null
    }

    fun addCompany(vaccineTracking: Boolean = false, logo: String? = null) {
        db.collection("companies").document(COMPANY).set(hashMapOf("vaccineTracking" to vaccineTracking, "logo" to logo))
        idle()
    }

    /** Makes an Auth account and its enabled `users/<uid>` document; returns the uid. Signs the account out unless [signedIn]. */
    fun addUser(first: String, last: String, role: String = "user", password: String = "secret1",
                extra: Map<String, Any?> = emptyMap(), signedIn: Boolean = false): String {
        // The email comes only from the lowercased first name, so users within one test need
        // distinct first names.
        val email = "${first.lowercase()}@example.com"
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, password)
        idle()
        // Creating the account signs it in, so currentUser is the new account.
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        // floorMod keeps the phone suffix in 1000..9999 even for negative hashes; for example, a
        // remainder of 42 gives 1042. agoraID falls in 100..65635.
        val fields = hashMapOf<String, Any?>("firstName" to first, "lastName" to last, "email" to email,
            "phoneNumber" to "(555) 010-${1000 + Math.floorMod(uid.hashCode(), 9000)}", "role" to role,
            "companyID" to COMPANY, "isActive" to true, "isOffline" to false, "deactivated" to false, "deleted" to false,
            "agoraID" to (100 + uid.hashCode().and(0xffff)).toLong(), "dateJoined" to Timestamp.now())
        // Entries in extra replace the defaults above, such as a custom fcmToken.
        fields.putAll(extra)
        db.collection("users").document(uid).set(fields)
        idle()
        if (!signedIn) FirebaseAuth.getInstance().signOut()
        return uid
    }

    fun signIn(email: String, password: String = "secret1") {
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, password)
        idle()
    }

    fun ref(path: String): DocumentReference = db.document(path)

    /**
     * Returns null when the document is missing or the read fails.
     */
    fun doc(path: String): Map<String, Any?>? {
        var data: Map<String, Any?>? = null
        db.document(path).get().addOnSuccessListener { data = it.data }
        idle()
        return data
    }

    fun collection(name: String): List<Map<String, Any?>> {
        var docs: List<Map<String, Any?>> = emptyList()
        db.collection(name).get().addOnSuccessListener { snap -> docs = snap.documents.map { it.data!! } }
        idle()
        return docs
    }

    fun downloadUrl(path: String): String {
        var url: String? = null
        Firebase.storage.reference.child(path).downloadUrl.addOnSuccessListener { url = it.toString() }
        idle()
        // Throws when no URL arrived, for example for a path with no stored file.
        return url!!
    }
}
