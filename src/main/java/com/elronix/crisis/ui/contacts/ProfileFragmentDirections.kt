/*
 * Builds the navigation actions that leave the profile screen. The edit-page action wraps a User
 * and puts it into a Bundle under the key "user". Every other factory passes its arguments
 * unchanged to the matching MobileNavigationDirections factory and returns that result.
 */
package com.elronix.crisis.ui.contacts

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavDirections
import com.elronix.crisis.MobileNavigationDirections
import com.elronix.crisis.R
import com.elronix.crisis.models.User
import com.elronix.crisis.models.Users
import java.io.Serializable

/**
 * The private constructor means these directions can only be obtained through the companion
 * factories.
 */
class ProfileFragmentDirections private constructor() {
    /**
     * As a data class, two instances holding equal users compare equal; getActionId ties each
     * instance to the action_profile_open_edit_page destination.
     */
    private data class ActionProfileOpenEditPage(
        val user: User
    ) : NavDirections {
        override fun getActionId(): Int = R.id.action_profile_open_edit_page

        override fun getArguments(): Bundle {
            val result = Bundle()
            // The User type is checked at run time: Parcelable is tried first, then Serializable.
            // If User implements neither, getArguments throws UnsupportedOperationException
            // instead of returning a Bundle.
            if (Parcelable::class.java.isAssignableFrom(User::class.java)) {
                result.putParcelable("user", this.user as Parcelable)
            } else if (Serializable::class.java.isAssignableFrom(User::class.java)) {
                result.putSerializable("user", this.user as Serializable)
            } else {
                throw UnsupportedOperationException(User::class.java.name +
                        " must implement Parcelable or Serializable or must be an Enum.")
            }
            return result
        }
    }

    companion object {
        /**
         * The return type is the NavDirections interface, so callers never see the private
         * ActionProfileOpenEditPage type.
         */
        fun actionProfileOpenEditPage(user: User): NavDirections =
                ActionProfileOpenEditPage(user)

        fun actionMainOpenNotifications(): NavDirections =
            MobileNavigationDirections.actionMainOpenNotifications()

        fun actionMainOpenProfile(userRefPath: String): NavDirections =
                MobileNavigationDirections.actionMainOpenProfile(userRefPath)

        /**
         * Only messageLogId is required; title and usersList may be null and are passed on as
         * given.
         */
        fun actionMainOpenChat(
            messageLogId: String,
            title: String?,
            usersList: Users?
        ): NavDirections =
            MobileNavigationDirections.actionMainOpenChat(
                messageLogId,
                title,
                usersList
            )

        fun actionMainOpenSettings(): NavDirections =
            MobileNavigationDirections.actionMainOpenSettings()

        fun actionMainOpenMessagesList(): NavDirections =
            MobileNavigationDirections.actionMainOpenMessagesList()

        fun actionMainOpenLibrary(folderPath: String?): NavDirections =
            MobileNavigationDirections.actionMainOpenLibrary(folderPath)

        fun actionMainOpenTeamUsers(
            teamRefPath: String,
            teamName: String,
            userRefPaths: Array<String>
        ): NavDirections =
            MobileNavigationDirections.actionMainOpenTeamUsers(
                teamRefPath,
                teamName,
                userRefPaths
            )
    }
}
