/*
 * Callback for a user picker: onFinish receives the selected users and onCancel carries no data.
 */
package com.elronix.crisis.ui.views

import com.elronix.crisis.models.User

interface UserPickerListener {
    fun onFinish(selectedUsers: List<User>)

    fun onCancel()
}
