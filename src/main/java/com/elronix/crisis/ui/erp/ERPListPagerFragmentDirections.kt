/*
 * Builds the navigation actions that can be taken from the ERP list pager screen. Its only local
 * action packs a plan reference path, an optional plan name and a template flag into a Bundle,
 * using the same keys that PlanDetailsFragmentArgs reads back. Every other factory forwards its
 * arguments to MobileNavigationDirections for the app-wide actions.
 */
package com.elronix.crisis.ui.erp

import android.os.Bundle
import androidx.navigation.NavDirections
import com.elronix.crisis.MobileNavigationDirections
import com.elronix.crisis.R
import com.elronix.crisis.models.Users

/**
 * The private constructor means this class is never instantiated, so callers reach everything
 * through the companion.
 */
class ERPListPagerFragmentDirections private constructor() {
  private data class ActionErpPagerToPlanDetails(
    val planRefPath: String,
    val planName: String?,
    val isTemplate: Boolean
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_erp_pager_to_plan_details

    /**
     * A new Bundle is built on each call. A null planName is still written, so the key exists, and
     * fromBundle needs that key present even when its value is null.
     */
    override fun getArguments(): Bundle {
      val result = Bundle()
      result.putString("planRefPath", this.planRefPath)
      result.putString("planName", this.planName)
      result.putBoolean("isTemplate", this.isTemplate)
      return result
    }
  }

  companion object {
    /**
     * Returns the NavDirections interface because the implementing class is private.
     */
    fun actionErpPagerToPlanDetails(
      planRefPath: String,
      planName: String?,
      isTemplate: Boolean
    ): NavDirections = ActionErpPagerToPlanDetails(planRefPath, planName, isTemplate)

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
