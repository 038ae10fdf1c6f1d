/*
 * Builds the NavDirections objects used to leave the flash screen. The create action carries no
 * arguments. The headcount action packs six values into a Bundle. The remaining factories forward
 * to MobileNavigationDirections for actions shared across screens. The private constructor means
 * callers use only the companion functions.
 */
package com.elronix.crisis.ui.flash

import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.elronix.crisis.MobileNavigationDirections
import com.elronix.crisis.R
import com.elronix.crisis.models.Users

class FlashFragmentDirections private constructor() {
  /**
   * Each key written in getArguments must match the argument name the headcount destination reads.
   * Because this is a data class, two instances with the same values compare equal.
   */
  private data class ActionFlashToHeadcount(
    val rollcallRefPath: String,
    val rollcallTitle: String,
    val rollcallType: String,
    val rcDescription: String,
    val rollcallUsersMapJson: String,
    val isActive: Boolean
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_flash_to_headcount

    /**
     * A new Bundle is built on each call, holding all six values under fixed keys.
     */
    override fun getArguments(): Bundle {
        val result = Bundle()
        result.putString("rollcallRefPath", this.rollcallRefPath)
        result.putString("rollcallTitle", this.rollcallTitle)
        result.putString("rollcallType", this.rollcallType)
        result.putString("rcDescription", this.rcDescription)
        result.putString("rollcallUsersMapJson", this.rollcallUsersMapJson)
        result.putBoolean("isActive", this.isActive)
        return result
      }
  }

  companion object {
    /**
     * ActionOnlyNavDirections pairs the action id with an empty argument Bundle.
     */
    public fun actionFlashToCreate(): NavDirections =
        ActionOnlyNavDirections(R.id.action_flash_to_create)

    /**
     * The private type is returned as NavDirections, so callers see only the interface.
     */
    public fun actionFlashToHeadcount(
      rollcallRefPath: String,
      rollcallTitle: String,
      rollcallType: String,
      rcDescription: String,
      rollcallUsersMapJson: String,
      isActive: Boolean
    ): NavDirections = ActionFlashToHeadcount(
        rollcallRefPath,
        rollcallTitle,
        rollcallType,
        rcDescription,
        rollcallUsersMapJson,
        isActive
        )

    /**
     * These factories return exactly what MobileNavigationDirections builds, so the shared actions
     * are reachable from this screen's directions class.
     */
    public fun actionMainOpenNotifications(): NavDirections =
        MobileNavigationDirections.actionMainOpenNotifications()

    public fun actionMainOpenProfile(userRefPath: String): NavDirections =
        MobileNavigationDirections.actionMainOpenProfile(userRefPath)

    public fun actionMainOpenChat(
      messageLogId: String,
      title: String?,
      usersList: Users?
    ): NavDirections = MobileNavigationDirections.actionMainOpenChat(messageLogId, title, usersList)

    public fun actionMainOpenSettings(): NavDirections =
        MobileNavigationDirections.actionMainOpenSettings()

    public fun actionMainOpenMessagesList(): NavDirections =
        MobileNavigationDirections.actionMainOpenMessagesList()

    public fun actionMainOpenLibrary(folderPath: String?): NavDirections =
        MobileNavigationDirections.actionMainOpenLibrary(folderPath)

    public fun actionMainOpenTeamUsers(
      teamRefPath: String,
      teamName: String,
      userRefPaths: Array<String>
    ): NavDirections = MobileNavigationDirections.actionMainOpenTeamUsers(teamRefPath, teamName,
        userRefPaths)
  }
}
