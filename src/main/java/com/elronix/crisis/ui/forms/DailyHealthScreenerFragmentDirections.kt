/*
 * Exposes the navigation actions that can be taken from the daily health screener screen. Every
 * function forwards its arguments unchanged to the same-named MobileNavigationDirections function
 * and returns that NavDirections, so this class adds no destinations or argument handling of its
 * own.
 */
package com.elronix.crisis.ui.forms

import androidx.navigation.NavDirections
import com.elronix.crisis.MobileNavigationDirections
import com.elronix.crisis.models.Users

/**
 * The private constructor blocks instances, so callers use the companion functions directly.
 */
class DailyHealthScreenerFragmentDirections private constructor() {
  companion object {
    fun actionMainOpenNotifications(): NavDirections =
        MobileNavigationDirections.actionMainOpenNotifications()

    fun actionMainOpenProfile(userRefPath: String): NavDirections =
        MobileNavigationDirections.actionMainOpenProfile(userRefPath)

    /**
     * Only messageLogId is required; a null title or usersList is passed through as is.
     */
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
    ): NavDirections {
      return MobileNavigationDirections.actionMainOpenTeamUsers(teamRefPath, teamName, userRefPaths)
    }
  }
}
