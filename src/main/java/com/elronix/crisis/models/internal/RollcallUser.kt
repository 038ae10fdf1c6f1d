/*
 * Joins an existing User with that user's entry from one roll call, so the result can be used
 * wherever a User is expected. The map supplies name, status and check-in state. User properties
 * are copied once, when the object is built.
 */
package com.elronix.crisis.models.internal

import com.elronix.crisis.models.User

class RollcallUser(
    user: User, rollcallMap: HashMap<String, Any?>, rollcallType: String
) : User() {
    /**
     * A missing or null map value becomes the text "null" through toString, not a Kotlin null.
     */
    var name: String = rollcallMap["name"].toString()
    var status: String = rollcallMap["status"].toString()
    /**
     * The safe cast gives null when the key is missing or holds something that isn't a Boolean.
     */
    var isCheckedIn: Boolean? = rollcallMap["isCheckedIn"] as? Boolean
    var rollcallType : String = rollcallType

    init {
        // Add parent class's properties
        reference = user.reference
        firstName = user.firstName
        lastName = user.lastName
        title = user.title
        email = user.email
        phoneNumber = user.phoneNumber
        profilePicture = user.profilePicture
        companyID = user.companyID
        role = user.role
        password = user.password
        isOffline = user.isOffline
        isActive = user.isActive
        deactivated = user.deactivated
        deleted = user.deleted
        dateJoined = user.dateJoined
        dateLastLogged = user.dateLastLogged
        agoraID = user.agoraID
        fcmToken = user.fcmToken
        voIPToken = user.voIPToken
    }
}
