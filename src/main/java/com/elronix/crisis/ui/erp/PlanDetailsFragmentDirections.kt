/*
 * Exposes the app-wide navigation actions for the plan details screen. It declares no actions of
 * its own, and each factory passes its arguments straight to MobileNavigationDirections.
 */
package com.elronix.crisis.ui.erp

import androidx.navigation.NavDirections
import com.elronix.crisis.MobileNavigationDirections
import com.elronix.crisis.models.Users

/**
 * Offers the same shared actions as ERPListPagerFragmentDirections but without the plan-details
 * action, and with a private constructor so only the companion is used.
 */
class PlanDetailsFragmentDirections private constructor() {
  companion object {
    fun actionMainOpenNotifications(): NavDirections =
        MobileNavigationDirections.actionMainOpenNotifications()

    fun actionMainOpenProfile(userRefPath: String): NavDirections =
        MobileNavigationDirections.actionMainOpenProfile(userRefPath)

    fun actionMainOpenChat(
      messageLogId: String,
      title: String?,
      usersList: Users?
    ): NavDirections = MobileNavigationDirections.actionMainOpenChat(messageLogId, title, usersList)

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
    ): NavDirections = MobileNavigationDirections.actionMainOpenTeamUsers(teamRefPath, teamName,
        userRefPaths)
  }
}
