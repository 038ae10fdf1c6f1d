/*
 * Exposes the app-wide navigation actions from MobileNavigationDirections under this fragment's
 * own name. Each function only forwards its arguments and returns the resulting NavDirections.
 */
package com.elronix.crisis.ui.notifications

import androidx.navigation.NavDirections

import com.elronix.crisis.MobileNavigationDirections
import com.elronix.crisis.models.Users

/**
 * The private constructor leaves the companion functions as the only way to use the class.
 */
class NotificationsFragmentDirections private constructor() {
  companion object {
    fun actionMainOpenNotifications(): NavDirections =
        MobileNavigationDirections.actionMainOpenNotifications()

    fun actionMainOpenProfile(userRefPath: String): NavDirections =
        MobileNavigationDirections.actionMainOpenProfile(userRefPath)

    /**
     * title and usersList may be null and are passed on unchanged.
     */
    fun actionMainOpenChat(
        messageLogId: String,
        title: String?,
        usersList: Users?,
    ): NavDirections = MobileNavigationDirections.actionMainOpenChat(messageLogId, title, usersList)

    fun actionMainOpenSettings(): NavDirections = MobileNavigationDirections.actionMainOpenSettings()

    fun actionMainOpenMessagesList(): NavDirections =
        MobileNavigationDirections.actionMainOpenMessagesList()

    /**
     * A null folderPath is forwarded as is.
     */
    fun actionMainOpenLibrary(folderPath: String?): NavDirections =
        MobileNavigationDirections.actionMainOpenLibrary(folderPath)

    fun actionMainOpenTeamUsers(
        teamRefPath: String,
        teamName: String,
        userRefPaths: Array<String>,
    ): NavDirections =
        MobileNavigationDirections.actionMainOpenTeamUsers(teamRefPath, teamName, userRefPaths)
  }
}
