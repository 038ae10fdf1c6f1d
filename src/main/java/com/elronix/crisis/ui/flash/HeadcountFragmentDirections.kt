/*
 * Exposes the navigation actions available from the headcount screen as factory functions on a
 * companion object, with a private constructor so the class is never instantiated. Each function
 * passes its arguments unchanged to the function of the same name on MobileNavigationDirections
 * and returns its NavDirections.
 */
package com.elronix.crisis.ui.flash

import androidx.navigation.NavDirections
import com.elronix.crisis.MobileNavigationDirections
import com.elronix.crisis.models.Users

class HeadcountFragmentDirections private constructor() {
  companion object {
    fun actionMainOpenNotifications(): NavDirections = MobileNavigationDirections.actionMainOpenNotifications()

    fun actionMainOpenProfile(userRefPath: String): NavDirections =
        MobileNavigationDirections.actionMainOpenProfile(userRefPath)

    /**
     * Nullable parameters such as title, usersList and folderPath are passed on as received, so
     * MobileNavigationDirections decides how null is handled.
     */
    fun actionMainOpenChat(
      messageLogId: String,
      title: String?,
      usersList: Users?
    ): NavDirections = MobileNavigationDirections.actionMainOpenChat(messageLogId, title, usersList)

    fun actionMainOpenSettings(): NavDirections = MobileNavigationDirections.actionMainOpenSettings()

    fun actionMainOpenMessagesList(): NavDirections =
        MobileNavigationDirections.actionMainOpenMessagesList()

    fun actionMainOpenLibrary(folderPath: String?): NavDirections =
        MobileNavigationDirections.actionMainOpenLibrary(folderPath)

    fun actionMainOpenTeamUsers(
      teamRefPath: String,
      teamName: String,
      userRefPaths: Array<String>
    ): NavDirections = MobileNavigationDirections.actionMainOpenTeamUsers(teamRefPath, teamName,
        userRefPaths)
  }
}
