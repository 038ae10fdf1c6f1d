/*
 * Exposes the app-wide navigation actions from this screen through its companion object. Each
 * function passes its arguments unchanged to the matching MobileNavigationDirections factory and
 * returns that NavDirections for a NavController to navigate with.
 */
package com.elronix.crisis.ui.flash.create

import androidx.navigation.NavDirections

import com.elronix.crisis.MobileNavigationDirections
import com.elronix.crisis.models.Users

/**
 * The private constructor blocks instances, so callers only use the companion functions.
 */
class FinishCreateFlashFragmentDirections private constructor() {
  companion object {
    fun actionMainOpenNotifications(): NavDirections =
        MobileNavigationDirections.actionMainOpenNotifications()

    fun actionMainOpenProfile(userRefPath: String): NavDirections =
        MobileNavigationDirections.actionMainOpenProfile(userRefPath)

    fun actionMainOpenChat(
      messageLogId: String,
      title: String?,
      usersList: Users?,
    ): NavDirections = MobileNavigationDirections.actionMainOpenChat(messageLogId, title, usersList)

    fun actionMainOpenSettings(): NavDirections =
        MobileNavigationDirections.actionMainOpenSettings()

    fun actionMainOpenMessagesList(): NavDirections =
        MobileNavigationDirections.actionMainOpenMessagesList()

    /**
     * A null folderPath is passed through as is, and the shared factory decides what it means.
     */
    fun actionMainOpenLibrary(folderPath: String?): NavDirections =
        MobileNavigationDirections.actionMainOpenLibrary(folderPath)

    fun actionMainOpenTeamUsers(
      teamRefPath: String,
      teamName: String,
      userRefPaths: Array<String>,
    ): NavDirections = MobileNavigationDirections.actionMainOpenTeamUsers(teamRefPath, teamName,
        userRefPaths)
  }
}
