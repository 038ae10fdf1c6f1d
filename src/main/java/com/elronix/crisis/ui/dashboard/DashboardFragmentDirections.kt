/*
 * Builds the navigation directions used to leave the dashboard screen. Dashboard-only actions
 * carry just an action id, except the profile action, which also packs a user reference path into
 * its arguments. The actionMain functions pass straight through to MobileNavigationDirections, so
 * shared actions are reached from this class too. The constructor is private, so callers only use
 * the companion functions.
 */
package com.elronix.crisis.ui.dashboard

import android.os.Bundle

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

import com.elronix.crisis.MobileNavigationDirections
import com.elronix.crisis.R
import com.elronix.crisis.models.Users

class DashboardFragmentDirections private constructor() {
    /**
     * Being a data class gives value equality, so two directions built from the same path compare
     * equal.
     */
    private data class ActionDashboardOpenProfile(val userRefPath: String) : NavDirections {
        override fun getActionId(): Int = R.id.action_dashboard_open_profile

        /**
         * A fresh Bundle is built on each call, so changing a returned bundle does not affect
         * later calls.
         */
        override fun getArguments(): Bundle {
                val result = Bundle()
                // The path is stored under the key "userRefPath", and the destination must read
                // the argument back under this exact key.
                result.putString("userRefPath", this.userRefPath)
                return result
            }
    }

    companion object {
        /**
         * Only the profile action needs arguments; the dashboard actions below carry nothing but
         * their action id.
         */
        fun actionDashboardOpenProfile(userRefPath: String): NavDirections =
                ActionDashboardOpenProfile(userRefPath)

        fun actionDashboardOpenMessages(): NavDirections =
                ActionOnlyNavDirections(R.id.action_dashboard_open_messages)

        fun actionDashboardOpenEmergencyChecklist(): NavDirections =
                ActionOnlyNavDirections(R.id.action_dashboard_open_emergency_checklist)

        fun actionDashboardOpenTeams(): NavDirections =
                ActionOnlyNavDirections(R.id.action_dashboard_open_teams)

        fun actionDashboardOpenForms(): NavDirections =
                ActionOnlyNavDirections(R.id.action_dashboard_open_forms)

        fun actionDashboardOpenFlash(): NavDirections =
                ActionOnlyNavDirections(R.id.action_dashboard_open_flash)

        /**
         * These actions return whatever MobileNavigationDirections builds, with the arguments
         * passed through unchanged.
         */
        fun actionMainOpenNotifications(): NavDirections = MobileNavigationDirections.actionMainOpenNotifications()

        fun actionMainOpenProfile(userRefPath: String): NavDirections = MobileNavigationDirections.actionMainOpenProfile(userRefPath)

        fun actionMainOpenChat(messageLogId: String, title: String?, usersList: Users?): NavDirections = MobileNavigationDirections.actionMainOpenChat(messageLogId, title, usersList)

        fun actionMainOpenSettings(): NavDirections = MobileNavigationDirections.actionMainOpenSettings()

        fun actionMainOpenMessagesList(): NavDirections = MobileNavigationDirections.actionMainOpenMessagesList()

        fun actionMainOpenLibrary(folderPath: String?): NavDirections = MobileNavigationDirections.actionMainOpenLibrary(folderPath)

        fun actionMainOpenTeamUsers(teamRefPath: String, teamName: String, userRefPaths: Array<String>): NavDirections = MobileNavigationDirections.actionMainOpenTeamUsers(teamRefPath, teamName, userRefPaths)
    }
}
