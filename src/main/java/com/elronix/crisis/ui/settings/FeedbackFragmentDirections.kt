/*
 * Builds navigation directions starting from the feedback screen. Each factory hands its arguments
 * unchanged to the action of the same name on MobileNavigationDirections. The private constructor
 * leaves only the companion functions usable.
 */
package com.elronix.crisis.ui.settings

import androidx.navigation.NavDirections
import com.elronix.crisis.MobileNavigationDirections
import com.elronix.crisis.models.Users

class FeedbackFragmentDirections private constructor() {
  companion object {
    fun actionMainOpenNotifications(): NavDirections =
        MobileNavigationDirections.actionMainOpenNotifications()

    fun actionMainOpenProfile(userRefPath: String): NavDirections =
        MobileNavigationDirections.actionMainOpenProfile(userRefPath)

    /**
     * title and usersList default to null, so a call may pass only messageLogId.
     */
    fun actionMainOpenChat(
      messageLogId: String,
      title: String? = null,
      usersList: Users? = null
    ): NavDirections =
        MobileNavigationDirections.actionMainOpenChat(messageLogId, title, usersList)

    fun actionMainOpenSettings(): NavDirections =
        MobileNavigationDirections.actionMainOpenSettings()

    fun actionMainOpenMessagesList(): NavDirections =
        MobileNavigationDirections.actionMainOpenMessagesList()

    /**
     * With no folderPath given, null is forwarded to the library action.
     */
    fun actionMainOpenLibrary(folderPath: String? = null): NavDirections =
        MobileNavigationDirections.actionMainOpenLibrary(folderPath)

    fun actionMainOpenTeamUsers(
      teamRefPath: String,
      teamName: String,
      userRefPaths: Array<String>
    ): NavDirections =
        MobileNavigationDirections.actionMainOpenTeamUsers(teamRefPath, teamName, userRefPaths)
  }
}
