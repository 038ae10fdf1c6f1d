/*
 * Exposes the app-wide navigation actions under the contacts pager's name. Each function forwards
 * its arguments unchanged to MobileNavigationDirections and returns the resulting NavDirections.
 * The private constructor leaves the companion functions as the only way in.
 */
package com.elronix.crisis.ui.contacts

import androidx.navigation.NavDirections
import com.elronix.crisis.MobileNavigationDirections
import com.elronix.crisis.models.Users

class ContactsPagerFragmentDirections private constructor() {
  companion object {
    fun actionMainOpenNotifications(): NavDirections =
        MobileNavigationDirections.actionMainOpenNotifications()

    fun actionMainOpenProfile(userRefPath: String): NavDirections =
        MobileNavigationDirections.actionMainOpenProfile(userRefPath)

    /**
     * title and usersList may be null and are forwarded as given.
     */
    fun actionMainOpenChat(
      messageLogId: String,
      title: String?,
      usersList: Users?,
    ): NavDirections = MobileNavigationDirections.actionMainOpenChat(messageLogId, title, usersList)

    fun actionMainOpenSettings(): NavDirections =
        MobileNavigationDirections.actionMainOpenSettings()

    fun actionMainOpenMessagesList(): NavDirections =
        MobileNavigationDirections.actionMainOpenMessagesList()

    fun actionMainOpenLibrary(folderPath: String?): NavDirections =
        MobileNavigationDirections.actionMainOpenLibrary(folderPath)

    /**
     * The team is passed as its reference path and name, together with the path strings of its
     * users.
     */
    fun actionMainOpenTeamUsers(
      teamRefPath: String,
      teamName: String,
      userRefPaths: Array<String>,
    ): NavDirections = MobileNavigationDirections.actionMainOpenTeamUsers(teamRefPath, teamName, userRefPaths)
  }
}
