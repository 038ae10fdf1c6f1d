/*
 * Holds one user's profile as mapped to and from a Firestore document, and passes it between
 * Android components as a Parcelable. The Parcel constructor must read fields in exactly the order
 * writeToParcel writes them, and CREATOR calls that constructor when unparcelling.
 * setFirebaseToken and deleteFirebaseToken first change the shared fcmToken map in memory, then
 * push the whole map to the document at reference when one is set.
 */
package com.elronix.crisis.models

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.ServerTimestamp
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.elronix.crisis.utils.PreferencesHelper

open class User() : Parcelable {
    var firstName: String = ""
    var lastName: String = ""
    var title: String? = null
    var email: String = ""
    var phoneNumber: String = ""
    var role: String = "user"
    var emergencyName: String? = null
    var emergencyPhone: String? = null
    var profilePicture: String? = null
    var companyID: String? = null
    @JvmField var isActive: Boolean = false
    @JvmField var isOffline: Boolean = false
    @JvmField var deactivated: Boolean = false
    @JvmField var deleted: Boolean = false
    /**
     * When this field is null on write, Firestore fills it with the server's time.
     */
    @ServerTimestamp var dateJoined: Timestamp? = null
    var dateLastLogged: Timestamp? = null
    var agoraID: Int? = null
    /**
     * Maps a platform key to its push tokens; this code reads the keys "android" and "iOS".
     */
    var fcmToken: HashMap<String, ArrayList<String>>? = null
    var covid19: HashMap<String, Any>? = null
    var voIPToken: Any? = null
    /**
     * Firestore fills this with the document's reference when reading a snapshot, and does not
     * store it as a field.
     */
    @DocumentId
    var reference: DocumentReference? = null
    var password: String? = null

    /**
     * Sets only the identity, contact and call fields; everything else keeps its default, such as
     * role "user".
     */
    constructor(
        firstName: String, lastName: String,
        phone: String,
        email: String,
        password: String,
        title: String? = null,
        companyId: String? = null,
        agoraId: Int
    ) : this() {
        this.firstName = firstName
        this.lastName = lastName
        this.phoneNumber = phone
        this.email = email
        this.password = password
        this.agoraID = agoraId
        this.title = title
        this.companyID = companyId
    }

    /**
     * Moving or adding a field on one side alone shifts every later read. covid19, voIPToken and
     * password are not carried, so they come back null.
     */
    constructor(parcel: Parcel) : this() {
        firstName = parcel.readString() ?: ""
        lastName = parcel.readString() ?: ""
        title = parcel.readString() ?: ""
        email = parcel.readString() ?: ""
        phoneNumber = parcel.readString() ?: ""
        role = parcel.readString() ?: ""
        emergencyName = parcel.readString()
        emergencyPhone = parcel.readString()
        profilePicture = parcel.readString()
        companyID = parcel.readString()
        // Each boolean travels as one byte: 1 for true, 0 for false.
        isActive = parcel.readByte() != 0.toByte()
        isOffline = parcel.readByte() != 0.toByte()
        deactivated = parcel.readByte() != 0.toByte()
        deleted = parcel.readByte() != 0.toByte()
        dateJoined = parcel.readParcelable(Timestamp::class.java.classLoader)
        dateLastLogged = parcel.readParcelable(Timestamp::class.java.classLoader)
        // Because readValue pairs with writeValue, a null agoraID comes back as null rather than
        // 0.
        agoraID = parcel.readValue(Int::class.java.classLoader) as? Int
        // fcmToken travels as Gson JSON text; a null map is written as the text null, which Gson
        // reads back as null.
        parcel.readString()?.let { json ->
            val mapType = object : TypeToken<HashMap<String, ArrayList<String>>>() {}.type
            fcmToken = Gson().fromJson(json, mapType)
        }
        // The reference travels as its path and is rebuilt against the default Firestore instance;
        // a null path leaves reference null.
        parcel.readString()?.let {
            reference = Firebase.firestore.document(it)
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(firstName)
        parcel.writeString(lastName)
        parcel.writeString(title)
        parcel.writeString(email)
        parcel.writeString(phoneNumber)
        parcel.writeString(role)
        parcel.writeString(emergencyName)
        parcel.writeString(emergencyPhone)
        parcel.writeString(profilePicture)
        parcel.writeString(companyID)
        parcel.writeByte(if (isActive) 1 else 0)
        parcel.writeByte(if (isOffline) 1 else 0)
        parcel.writeByte(if (deactivated) 1 else 0)
        parcel.writeByte(if (deleted) 1 else 0)
        parcel.writeParcelable(dateJoined, flags)
        parcel.writeParcelable(dateLastLogged, flags)
        parcel.writeValue(agoraID)
        parcel.writeString(Gson().toJson(fcmToken))
        parcel.writeString(reference?.path)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Saves newToken through PreferencesHelper, then appends it to the "android" list, creating
     * the map or list when missing. A token already present is added again: ["t1"] plus "t1" gives
     * ["t1", "t1"]. Without a reference, only memory changes.
     */
    fun setFirebaseToken(context: Context, newToken: String) {
        PreferencesHelper(context.applicationContext).originalFirebaseToken = newToken
        val tokens = fcmToken
        if (tokens != null && tokens.containsKey("android")) {
            try {
                // Update Android Tokens
                val androidTokenList = this.fcmToken!!["android"]!!
                androidTokenList.add(newToken)
                this.fcmToken!!["android"] = androidTokenList
            } catch (ex: Exception) {
                Log.e("User", "setFirebaseToken() - Update existing Android token list Exception:", ex)
            }
        } else {
            if (this.fcmToken == null) this.fcmToken = HashMap()
            this.fcmToken!!["android"] = arrayListOf(newToken)
        }
        reference?.let { docRef ->
            mapOf(
                "fcmToken" to this.fcmToken
            ).let {
                // Sends the whole map, so the stored field is replaced, including other platforms'
                // lists.
                docRef.update(it).addOnSuccessListener {
                    Log.e("UserModel", "FCM Token updated for this user: ${this.getFullName()}")
                }.addOnFailureListener {
                    Log.e("UserModel", "Failed to save FCM Token to User DB: ${this.getFullName()}")
                }
            }
        }
    }

    /**
     * Removes the first match of token from the "android" list and writes the map back. If
     * fcmToken or its "android" entry is null, the exception is only logged and callback is never
     * called; it is also not called when reference is null.
     */
    fun deleteFirebaseToken(token: String, isLogOut: Boolean? = false, callback: ((Boolean) -> Unit)? = null) {
        try {
            // Delete Android token
            this.fcmToken!!["android"]!!.remove(token)
            val tokenUpdate: HashMap<String, Any?> = hashMapOf("fcmToken" to this.fcmToken)
            this.reference?.update(tokenUpdate)?.addOnSuccessListener {
                Log.e("UserModel", "Deleted FCM Token from User: ${this.getFullName()}")
                callback?.invoke(true)
            }?.addOnFailureListener {
                Log.e("UserModel", "Failed to delete FCM Token from User: ${this.getFullName()}", it)
                callback?.invoke(false)
            }
        } catch (ex: Exception) {
            Log.e("User", "deleteFirebaseToken() Exception:", ex)
        }
    }

    /**
     * Android looks up this static CREATOR to rebuild a User from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<User> {
        override fun createFromParcel(parcel: Parcel): User {
            return User(parcel)
        }

        override fun newArray(size: Int): Array<User?> {
            return arrayOfNulls(size)
        }
    }
}
