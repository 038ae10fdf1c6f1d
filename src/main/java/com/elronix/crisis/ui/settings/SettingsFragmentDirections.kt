/*
 * Supplies the navigation actions the settings screen can fire: one action local to this screen,
 * built from its action id alone, and the rest passed straight to the shared
 * MobileNavigationDirections so each main-menu destination is reached here with the same
 * arguments. Callers get a NavDirections to hand to a NavController; the class holds no state.
 */
package com.elronix.crisis.ui.settings

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.elronix.crisis.MobileNavigationDirections
import com.elronix.crisis.R
import com.elronix.crisis.models.Users

/**
 * The private constructor leaves the companion functions as the only entry point.
 */
class SettingsFragmentDirections private constructor() {
    companion object {
        /**
         * ActionOnlyNavDirections carries no arguments, so the feedback destination receives an
         * empty bundle.
         */
        fun actionSettingsToFeedback(): NavDirections =
                ActionOnlyNavDirections(R.id.action_settings_to_feedback)

        fun actionMainOpenNotifications(): NavDirections =
                MobileNavigationDirections.actionMainOpenNotifications()

        fun actionMainOpenProfile(userRefPath: String): NavDirections =
        		MobileNavigationDirections.actionMainOpenProfile(userRefPath)

        fun actionMainOpenChat(
            messageLogId: String,
            title: String?,
            usersList: Users?
        ): NavDirections = MobileNavigationDirections.actionMainOpenChat(messageLogId, title,
        		usersList)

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
