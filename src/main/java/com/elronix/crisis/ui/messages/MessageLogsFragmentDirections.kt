package com.elronix.crisis.ui.messages

import androidx.navigation.NavDirections
import com.elronix.crisis.MobileNavigationDirections
import com.elronix.crisis.models.Users

/**
 * Not instantiable. These are the global actions reachable from the message logs screen, each
 * forwarding unchanged to MobileNavigationDirections.
 */
class MessageLogsFragmentDirections private constructor() {
    companion object {
        /** Action for navigating to the notifications view. */
        fun actionMainOpenNotifications(): NavDirections {
            return MobileNavigationDirections.actionMainOpenNotifications()
        }

        /** Action for navigating to the profile view. */
        fun actionMainOpenProfile(userRefPath: String): NavDirections {
            return MobileNavigationDirections.actionMainOpenProfile(userRefPath)
        }

        /** Action for navigating to the chat view. */
        fun actionMainOpenChat(
                messageLogId: String,
                title: String?,
                usersList: Users?
        ): NavDirections {
            // Used after a conversation is created; messageLogId must be non-null, while title and
            // usersList may be null.
            return MobileNavigationDirections.actionMainOpenChat(messageLogId, title, usersList)
        }

        /** Action for navigating to the settings view. */
        fun actionMainOpenSettings(): NavDirections {
            return MobileNavigationDirections.actionMainOpenSettings()
        }

        /** Action for navigating to the messages view. */
        fun actionMainOpenMessagesList(): NavDirections {
            return MobileNavigationDirections.actionMainOpenMessagesList()
        }

        /** Action for navigating to the library view. */
        fun actionMainOpenLibrary(folderPath: String?): NavDirections {
            return MobileNavigationDirections.actionMainOpenLibrary(folderPath)
        }

        /** Action for navigating to the team users view. */
        fun actionMainOpenTeamUsers(
                teamRefPath: String,
                teamName: String,
                userRefPaths: Array<String>
        ): NavDirections {
            // Neither userRefPaths nor its entries may be null.
            return MobileNavigationDirections.actionMainOpenTeamUsers(teamRefPath, teamName,
                    userRefPaths)
        }
    }
}
