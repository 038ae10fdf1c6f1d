/*
 * Gives the contacts screen its navigation actions; each forwards its arguments unchanged to the
 * matching MobileNavigationDirections factory and returns that NavDirections.
 */
package com.elronix.crisis.ui.contacts

import androidx.navigation.NavDirections
import com.elronix.crisis.MobileNavigationDirections
import com.elronix.crisis.models.Users

/**
 * The private constructor leaves only the companion functions usable.
 */
class UserContactsFragmentDirections private constructor() {
    companion object {
        fun actionMainOpenNotifications(): NavDirections =
                MobileNavigationDirections.actionMainOpenNotifications()

        fun actionMainOpenProfile(userRefPath: String): NavDirections =
                MobileNavigationDirections.actionMainOpenProfile(userRefPath)

        /**
         * The title and users list may be null and are passed on as given.
         */
        fun actionMainOpenChat(messageLogId: String, title: String?, usersList: Users?): NavDirections =
                MobileNavigationDirections.actionMainOpenChat(messageLogId, title, usersList)

        fun actionMainOpenSettings(): NavDirections =
                MobileNavigationDirections.actionMainOpenSettings()

        fun actionMainOpenMessagesList(): NavDirections =
                MobileNavigationDirections.actionMainOpenMessagesList()

        fun actionMainOpenLibrary(folderPath: String?): NavDirections =
                MobileNavigationDirections.actionMainOpenLibrary(folderPath)

        /**
         * The team's user ref paths go through as one array along with the team path and name.
         */
        fun actionMainOpenTeamUsers(teamRefPath: String, teamName: String, userRefPaths: Array<String>): NavDirections =
                MobileNavigationDirections.actionMainOpenTeamUsers(teamRefPath, teamName, userRefPaths)
    }
}
