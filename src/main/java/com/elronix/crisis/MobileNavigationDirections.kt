/*
 * Builds the NavDirections objects that drive navigation actions. Each companion factory returns
 * either an argument-free ActionOnlyNavDirections or a private data class that holds its
 * arguments. That class packs them into a fresh Bundle under fixed keys whenever getArguments is
 * called. The receiving destinations read the values back by those same keys, and the action ids
 * come from the generated R ids.
 */
package com.elronix.crisis

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.elronix.crisis.models.Users
import java.io.Serializable

/**
 * The private constructor leaves only the companion factories in use.
 */
class MobileNavigationDirections private constructor() {
  private data class ActionMainOpenProfile(
    val userRefPath: String
  ) : NavDirections {
    override fun getArguments(): Bundle {
      val result = Bundle()
      result.putString("userRefPath", this.userRefPath)
      return result
    }

    override fun getActionId(): Int = R.id.action_main_open_profile
  }

  private data class ActionMainOpenChat(
    val messageLogId: String,
    val title: String?,
    val usersList: Users?
  ) : NavDirections {
    override fun getArguments(): Bundle {
      val result = Bundle()
      result.putString("messageLogId", this.messageLogId)
      result.putString("title", this.title)
      // The branch depends on the declared Users class, not the runtime value, so a null usersList
      // is still stored as a null Parcelable or Serializable entry.
      if (Parcelable::class.java.isAssignableFrom(Users::class.java)) {
        result.putParcelable("usersList", this.usersList as Parcelable?)
      } else if (Serializable::class.java.isAssignableFrom(Users::class.java)) {
        result.putSerializable("usersList", this.usersList as Serializable?)
      } else {
        // This is reached only if Users implements neither interface, and it then fails when
        // getArguments is called, not when the directions are built.
        throw UnsupportedOperationException(Users::class.java.name + " must implement Parcelable or Serializable or must be an Enum.")
      }
      return result
    }

    override fun getActionId(): Int = R.id.action_main_open_chat
  }

  private data class ActionMainOpenLibrary(
    val folderPath: String?
  ) : NavDirections {
    override fun getArguments(): Bundle {
      val result = Bundle()
      // A null folderPath is stored as a key mapped to null rather than left out.
      result.putString("folderPath", this.folderPath)
      return result
    }

    override fun getActionId(): Int = R.id.action_main_open_library
  }

  private data class ActionMainOpenTeamUsers(
    val teamRefPath: String,
    val teamName: String,
    val userRefPaths: Array<String>
  ) : NavDirections {
    override fun getArguments(): Bundle {
      val result = Bundle()
      result.putString("teamRefPath", this.teamRefPath)
      result.putString("teamName", this.teamName)
      result.putStringArray("userRefPaths", this.userRefPaths)
      return result
    }

    override fun getActionId(): Int = R.id.action_main_open_team_users
  }

  companion object {
    /**
     * Notifications, settings and the messages list take no arguments, so their directions carry
     * an empty Bundle.
     */
    fun actionMainOpenNotifications(): NavDirections =
        ActionOnlyNavDirections(R.id.action_main_open_notifications)

    fun actionMainOpenProfile(userRefPath: String): NavDirections =
        ActionMainOpenProfile(userRefPath)

    /**
     * The title and usersList may be null, but messageLogId is required.
     */
    fun actionMainOpenChat(
      messageLogId: String,
      title: String?,
      usersList: Users?
    ): NavDirections = ActionMainOpenChat(messageLogId, title, usersList)

    fun actionMainOpenSettings(): NavDirections =
        ActionOnlyNavDirections(R.id.action_main_open_settings)

    fun actionMainOpenMessagesList(): NavDirections =
        ActionOnlyNavDirections(R.id.action_main_open_messages_list)

    fun actionMainOpenLibrary(folderPath: String?): NavDirections =
        ActionMainOpenLibrary(folderPath)

    fun actionMainOpenTeamUsers(
      teamRefPath: String,
      teamName: String,
      userRefPaths: Array<String>
    ): NavDirections = ActionMainOpenTeamUsers(teamRefPath, teamName, userRefPaths)
  }
}
