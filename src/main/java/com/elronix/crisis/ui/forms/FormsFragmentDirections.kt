/*
 * Builds the navigation actions that leave the forms list. Two of them target screens reached from
 * here: the dynamic form and the daily health screener. The rest delegate to the shared
 * MobileNavigationDirections actions. The dynamic form action stores its Form in a Bundle under
 * "form", the same key that DynamicFormFragmentArgs reads.
 */
package com.elronix.crisis.ui.forms

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.elronix.crisis.MobileNavigationDirections
import com.elronix.crisis.R
import com.elronix.crisis.models.Form
import com.elronix.crisis.models.Users
import java.io.Serializable

class FormsFragmentDirections private constructor() {
  /**
   * Because the class is private, callers get it only as NavDirections from
   * actionFormsToDynamicForm. Being a data class, two instances are equal when they hold equal
   * forms.
   */
  private data class ActionFormsToDynamicForm(
    val form: Form?,
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_forms_to_dynamic_form

    override fun getArguments(): Bundle {
        val result = Bundle()
        // Uses the same Parcelable-first order as DynamicFormFragmentArgs.toBundle.
        if (Parcelable::class.java.isAssignableFrom(Form::class.java)) {
          result.putParcelable("form", this.form as Parcelable?)
        } else if (Serializable::class.java.isAssignableFrom(Form::class.java)) {
          result.putSerializable("form", this.form as Serializable?)
        } else {
          // This is thrown when getArguments is called, not when the action is created.
          throw UnsupportedOperationException(Form::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
        return result
      }
  }

  companion object {
    fun actionFormsToDynamicForm(form: Form?): NavDirections =
        ActionFormsToDynamicForm(form)

    /**
     * ActionOnlyNavDirections carries only the action id, so the screener receives no arguments.
     */
    fun actionFormsToDailyHealthScreener(): NavDirections =
        ActionOnlyNavDirections(R.id.action_forms_to_daily_health_screener)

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
    ): NavDirections {
      return MobileNavigationDirections.actionMainOpenTeamUsers(teamRefPath, teamName, userRefPaths)
    }
  }
}
