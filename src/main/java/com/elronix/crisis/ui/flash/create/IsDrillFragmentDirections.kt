/*
 * Builds the navigation actions available from the is-drill screen. One action local to this
 * screen carries the drill flag in a Bundle. Every other action forwards to the shared global
 * actions, so the same destinations open from here too.
 */
package com.elronix.crisis.ui.flash.create

import android.os.Bundle
import androidx.navigation.NavDirections
import com.elronix.crisis.MobileNavigationDirections
import com.elronix.crisis.R
import com.elronix.crisis.models.Users

/**
 * The private constructor blocks instances, so callers use only the companion functions.
 */
class IsDrillFragmentDirections private constructor() {
  /**
   * Being a data class, two actions with the same isDrill value compare equal.
   */
  private data class ActionIsDrillToFlashType(
    public val isDrill: Boolean
  ) : NavDirections {
    public override fun getActionId(): Int = R.id.action_is_drill_to_flash_type

    public override fun getArguments(): Bundle {
        val result = Bundle()
        // The key "isDrill" must match the argument name the destination reads, or the flag would
        // not arrive.
        result.putBoolean("isDrill", this.isDrill)
        return result
      }
  }

  public companion object {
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

    /**
     * For example, passing true yields the flash-type action with isDrill=true in its arguments.
     */
    public fun actionIsDrillToFlashType(isDrill: Boolean): NavDirections =
        ActionIsDrillToFlashType(isDrill)
  }
}
