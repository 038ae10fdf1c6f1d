/*
 * Builds the navigation actions available from the flash type screen: one private action to the
 * finish step, carrying the drill flag, flash type and recipients JSON, plus the app-wide actions
 * forwarded to MobileNavigationDirections. The class has a private constructor and the action
 * class is private, so callers get only NavDirections, and only through the companion functions.
 */
package com.elronix.crisis.ui.flash.create

import android.os.Bundle

import androidx.navigation.NavDirections

import com.elronix.crisis.MobileNavigationDirections
import com.elronix.crisis.R
import com.elronix.crisis.models.Users

class FlashTypeFragmentDirections private constructor() {
  /**
   * Because this is a data class, two actions with the same three values are equal.
   */
  private data class ActionFlashTypeToFlashFinish(
    val isDrill: Boolean,
    val flashType: String,
    val usersMapJson: String
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_flash_type_to_flash_finish

    /**
     * A new Bundle is built on each call. The destination reads its arguments by these exact key
     * names, so renaming a key here breaks that handoff.
     */
    override fun getArguments(): Bundle {
      val result = Bundle()
      result.putBoolean("isDrill", this.isDrill)
      result.putString("flashType", this.flashType)
      result.putString("usersMapJson", this.usersMapJson)
      return result
    }
  }

  companion object {
    /**
     * For example, (true, "Roll Call", json) yields an action with id
     * action_flash_type_to_flash_finish whose Bundle holds isDrill=true, flashType="Roll Call" and
     * usersMapJson=json.
     */
    fun actionFlashTypeToFlashFinish(
      isDrill: Boolean,
      flashType: String,
      usersMapJson: String,
    ): NavDirections = ActionFlashTypeToFlashFinish(isDrill, flashType, usersMapJson)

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
