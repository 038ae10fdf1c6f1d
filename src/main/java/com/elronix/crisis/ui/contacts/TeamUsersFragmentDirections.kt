/*
 * Lists the navigation actions reachable from the team users screen. Each function passes its
 * arguments unchanged to the action of the same name on MobileNavigationDirections and returns
 * that NavDirections. The private constructor leaves the companion functions as the only entry
 * point, and no state is kept between calls.
 */
package com.elronix.crisis.ui.contacts

import androidx.navigation.NavDirections
import com.elronix.crisis.MobileNavigationDirections
import com.elronix.crisis.models.Users

class TeamUsersFragmentDirections private constructor() {
  companion object {
    fun actionMainOpenNotifications(): NavDirections =
        MobileNavigationDirections.actionMainOpenNotifications()

    fun actionMainOpenProfile(userRefPath: String): NavDirections =
        MobileNavigationDirections.actionMainOpenProfile(userRefPath)

    /**
     * Only messageLogId is required; title and usersList may be null.
     */
    fun actionMainOpenChat(messageLogId: String, title: String?, usersList: Users?):
        NavDirections = MobileNavigationDirections.actionMainOpenChat(messageLogId, title, usersList)

    fun actionMainOpenSettings(): NavDirections = MobileNavigationDirections.actionMainOpenSettings()

    fun actionMainOpenMessagesList(): NavDirections =
        MobileNavigationDirections.actionMainOpenMessagesList()

    fun actionMainOpenLibrary(folderPath: String?): NavDirections =
        MobileNavigationDirections.actionMainOpenLibrary(folderPath)

    /**
     * Takes the same three non-null values that TeamUsersFragmentArgs carries.
     */
    fun actionMainOpenTeamUsers(
      teamRefPath: String,
      teamName: String,
      userRefPaths: Array<String>
    ): NavDirections = MobileNavigationDirections.actionMainOpenTeamUsers(teamRefPath, teamName,
        userRefPaths)
  }
}
