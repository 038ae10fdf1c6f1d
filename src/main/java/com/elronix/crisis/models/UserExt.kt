/*
 * Adds read-only helpers to User: display names, COVID values read from the covid19 map, account
 * and role checks, and per-platform token lists taken from fcmToken.
 */
package com.elronix.crisis.models

import com.google.firebase.Timestamp
import java.util.Date

fun User.getFullName(): String {
    return "$firstName $lastName"
}

/**
 * Without JvmName, this getter would compile to getFullName(User), clashing with the function
 * above.
 */
@get:JvmName("fullNameProperty") val User.fullName: String get() = getFullName()

fun User.getContactName(): String {
    return "$lastName, $firstName"
}

@get:JvmName("contactNameProperty") val User.contactName: String get() = getContactName()

/**
 * The callback runs once, right away. A missing map gives four nulls, and a value of the wrong
 * type becomes null on its own.
 */
fun User.getCovidStatus(callback: (Boolean?, Date?, Boolean?, Date?) -> Unit) {
    this.covid19?.let { covid19 ->
        val initGiven = covid19["initial"] as? Boolean
        val initDate = (covid19["initialDate"] as? Timestamp)?.toDate()
        val secondGiven = covid19["secondary"] as? Boolean
        val secondDate = (covid19["secondaryDate"] as? Timestamp)?.toDate()
        callback.invoke(initGiven, initDate, secondGiven, secondDate)
    } ?: run {
        callback.invoke(null, null, null, null)
    }
}

fun User.isAccountEnabled(): Boolean = !this.deactivated && !this.deleted

val User.isAdmin: Boolean
    get() {
        // Any role other than guest or user, ignoring case, counts: "Admin" gives true, "USER"
        // false, and "" true.
        return this.role.lowercase() != "guest" && this.role.lowercase() != "user"
    }

/**
 * Returns the map's own list, so changing it changes fcmToken.
 */
val User.androidTokens: List<String>? get() {
    if (this.fcmToken == null) return null
    return if (this.fcmToken!!.containsKey("android")) {
        this.fcmToken!!["android"]
    } else null
}

val User.appleTokens: List<String>? get() {
    if (this.fcmToken == null) return null
    return if (this.fcmToken!!.containsKey("iOS")) {
        this.fcmToken!!["iOS"]
    } else null
}
