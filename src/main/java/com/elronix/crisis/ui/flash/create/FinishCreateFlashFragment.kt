/*
 * Finishes creating a roll call ("flash"). It reads the drill flag, flash type and a JSON map of
 * selected users from navigation arguments, shows a summary, and on the create button checks the
 * name and message. It then fetches the company ID, saves a RollCall through RollCallManager, and
 * branches on the type. "Roll Call" and "Critical Event Alert" get a chat group, a push
 * notification and a jump into the chat. "Mass Notification" gets only the push. Loading is shown
 * once the save starts and hidden on each branch that follows.
 */
package com.elronix.crisis.ui.flash.create

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.navigation.findNavController
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.navigation.ui.NavigationUI
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.elronix.crisis.MobileNavigationDirections
import com.elronix.crisis.R
import com.elronix.crisis.managers.AppManager
import com.elronix.crisis.managers.ChatManager
import com.elronix.crisis.managers.RollCallManager
import com.elronix.crisis.models.RollCall
import com.elronix.crisis.ui.BaseFragment
import com.elronix.crisis.utils.DialogHelper

class FinishCreateFlashFragment : BaseFragment() {

    /**
     * Filled lazily from the fragment's arguments bundle by
     * FinishCreateFlashFragmentArgs.fromBundle.
     */
    private val args: FinishCreateFlashFragmentArgs by navArgs()

    var isDrill: Boolean = false
    var flashType: String? = null
    /**
     * Each key is used as a document ID in the "users" collection when building recipient
     * references.
     */
    var usersMap: HashMap<String, HashMap<String,Any?>>? = null

    lateinit var editName: EditText
    lateinit var editMessage: EditText



    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        isDrill = args.isDrill
        flashType = args.flashType
        // The TypeToken keeps the full nested generic type so Gson builds HashMaps of HashMaps; if
        // the JSON is the literal null, usersMap stays null and isValid rejects it.
        val type = object : TypeToken<HashMap<String, HashMap<String,Any?>>>() {}.type
        usersMap = Gson().fromJson<HashMap<String, HashMap<String,Any?>>>(args.usersMapJson, type)

        setHasOptionsMenu(true)
        val root = inflater.inflate(R.layout.fragment_create_flash_finish, container, false)

        editName = root.findViewById(R.id.create_flash_finish_edit_name)
        editMessage = root.findViewById(R.id.create_flash_finish_edit_message)
        // For example, type "Roll Call" with isDrill true shows "Roll Call (Drill)".
        root.findViewById<TextView>(R.id.create_flash_finish_text_type).text = if (isDrill) flashType+" (Drill)" else flashType
        // A null map is shown as "0 users" rather than failing.
        root.findViewById<TextView>(R.id.create_flash_finish_text_users).text = (usersMap?.size ?: 0).toString() + " users"

        root.findViewById<Button>(R.id.create_flash_finish_btn_create).setOnClickListener {
            createNewFlash()
        }
        return root
    }


    /**
     * Nothing is shown as loading until the company ID arrives, so a missing ID only produces the
     * error dialog.
     */
    private fun createNewFlash() {
        if (!isValid()) return
        AppManager.getCompanyId { companyId ->
            if (companyId == null) {
                DialogHelper.showError(context, "Failed to create roll call, missing Company ID.")
                return@getCompanyId
            }
            // The two non-null assertions rely on isValid having already rejected a null flashType
            // or usersMap.
            val rollCall = RollCall(companyId, editName.text.toString(), editMessage.text.toString(), flashType!!, usersMap!!, isDrill)
            showLoading()
            RollCallManager.createNewRollCall(rollCall) { docRef, errorMessage ->
                if (errorMessage != null) {
                    hideLoading()
                    DialogHelper.showError(context, "Failed to create new flash.\n\n$errorMessage")
                } else {
                    // The saved document's reference is put on the model before it goes to the
                    // chat and notification steps.
                    rollCall.reference = docRef

                    // prepare user refs
                    val userRefs = mutableListOf<DocumentReference>()
                    usersMap?.keys?.forEach { docId ->
                        val userRef = Firebase.firestore.collection("users").document(docId)
                        userRefs.add(userRef)
                    }

                    // The type is matched against exact strings, so any other spelling falls
                    // through to just closing the flow.
                    when (rollCall.type){
                        "Roll Call", "Critical Event Alert" -> createChatGroupForNewFlash(rollCall, userRefs)
                        "Mass Notification" -> {
                            RollCallManager.sendRollcallPushNotification(rollCall, userRefs, true)
                            hideLoading()
                            goBackToFlashPage()
                        }
                        else -> {
                            hideLoading()
                            goBackToFlashPage()
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the chat title from type and name, for example "Roll Call: Fire exit" for a roll call
     * named "Fire exit". It posts the description as the first message, then sends the push and
     * opens the chat.
     */
    fun createChatGroupForNewFlash(rollCall: RollCall, userRefs: List<DocumentReference>) {
        val messageLogTitle = "${rollCall.type}: ${rollCall.name}"
        ChatManager.createMessageLog(userRefs, messageLogTitle) { messageLog, messageLogError ->
            if (messageLogError == null && messageLog != null && messageLog.documentReference != null) {
                // The callback's result and error are ignored, so the push and navigation happen
                // even if posting the message fails.
                ChatManager.createNewMessage(rollCall.rcDescription.toString(), messageLog) { _, _ ->
                    hideLoading()

                    RollCallManager.sendRollcallPushNotification(rollCall, userRefs, true)

                    // The stack is popped back to the flash page, keeping it, before the chat
                    // opens, so leaving the chat returns there.
                    findNavController().popBackStack(R.id.flash_fragment, false)
                    findNavController().navigate(
                        MobileNavigationDirections.actionMainOpenChat(messageLog.documentReference!!.id, messageLogTitle, null))

                }
            } else {
                // If the chat group can't be made, no error is shown and no push is sent; the flow
                // just closes.
                hideLoading()
                goBackToFlashPage()
            }
        }
    }

    // region validation
    private fun isValid() : Boolean {
        // Only the first failing check is reported; old field errors are cleared only when every
        // check passes.
        when {
            editName.text.isBlank() -> {
                editName.error = "Required"
                return false
            }
            editMessage.text.isBlank() -> {
                editMessage.error = "Required"
                return false
            }
            flashType == null || usersMap == null -> {
                DialogHelper.showError(context, "Please close this page and restart the Flash creation process again.")
                return false
            }
            else -> {
                editName.error = null
                editMessage.error = null
                return true
            }
        }

    }

    //endregion

    //region action bar menu
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) { //override for action bar menu
        // Clearing first stops items already inflated by the host from showing twice.
        menu.clear() //clear old inflated items.
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.create_flash_menu, menu) //inflate new items.
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.create_flash_menu_close -> goBackToFlashPage()
        }
        // The item is still passed to NavigationUI after the close case, so the return value
        // depends on whether it maps to a destination.
        return (NavigationUI.onNavDestinationSelected(item, requireView().findNavController())
                || super.onOptionsItemSelected(item))
    }

    /**
     * Each of the three navigateUp calls goes up one destination.
     */
    fun goBackToFlashPage() {
        findNavController().apply {
            navigateUp()
            navigateUp()
            navigateUp()
        }
    }

    //endregion
}
