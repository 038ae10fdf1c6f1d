/*
 * Shows the members of one team passed in through navigation arguments and lists them in a
 * RecyclerView. It lets the user open a group chat or start a voice or video call with all of
 * them, and lets admins delete the team. onCreateView copies the arguments into fields, sets the
 * toolbar title and wires the buttons. onActivityCreated then loads the users from Firestore into
 * teamUsers, which the chat and call buttons read when clicked. Until that load returns, teamUsers
 * is empty, so a button pressed earlier passes an empty list.
 */
package com.elronix.crisis.ui.contacts

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.elronix.crisis.MainActivity
import com.elronix.crisis.MobileNavigationDirections
import com.elronix.crisis.R
import com.elronix.crisis.adapters.UserAdapter
import com.elronix.crisis.managers.AppManager
import com.elronix.crisis.managers.CallManager
import com.elronix.crisis.managers.ChatManager
import com.elronix.crisis.managers.UserManager
import com.elronix.crisis.models.User
import com.elronix.crisis.ui.BaseFragment
import com.elronix.crisis.utils.DialogHelper

class TeamUsersFragment : BaseFragment() {

    companion object {
        private const val TAG = "TeamUsersFragment"
    }

    /**
     * These lateinit fields are assigned only in onCreateView, and loadTeamUsers and
     * deleteTeamAction read them, so both must run after onCreateView.
     */
    private lateinit var name: String
    private lateinit var teamRef: DocumentReference
    private lateinit var userRefPaths: Array<String>

    private var recyclerView: RecyclerView? = null
    private lateinit var viewAdapter: UserAdapter

    private val args: TeamUsersFragmentArgs by navArgs()
    /**
     * The button callbacks read this list. It is cleared and refilled on each load rather than
     * replaced, so it always holds the latest result.
     */
    private val teamUsers = ArrayList<User>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // Without this, onCreateOptionsMenu is never called and the admin delete item never
        // appears.
        setHasOptionsMenu(true)

        val root = inflater.inflate(R.layout.fragment_team_users, container, false)

        teamRef = Firebase.firestore.document(args.teamRefPath)
        name = args.teamName
        userRefPaths = args.userRefPaths

        (activity as MainActivity).apply {
            supportActionBar?.title = name
        }

        // The adapter starts with a null dataset and is filled later by loadTeamUsers through
        // setDataset.
        viewAdapter = UserAdapter(null, true, findNavController())
        recyclerView = root.findViewById<RecyclerView>(R.id.team_users_recycler).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = viewAdapter
        }

        root.findViewById<ImageButton>(R.id.team_button_chat).setOnClickListener { chatBtn ->
            // Navigate to a chat scoped to all team users

            showLoading()

            ChatManager.findConversationFallbackCreateNew(teamUsers, name) { chatData, err ->

                hideLoading()

                // A null chatData means failure, and err may also be null, so a fixed message is
                // the fallback.
                if (chatData == null) {
                    DialogHelper.showError(chatBtn.context, err ?: "Failed to create new chat group.")
                    return@findConversationFallbackCreateNew
                }

                // Only the conversation document's id is passed to the chat destination, not its
                // full path. The !! throws if the returned chat has no document reference.
                val chatPath = chatData.documentReference?.id!!

                // navigate to the chat
                findNavController().navigate(
                    MobileNavigationDirections.actionMainOpenChat(chatPath, null, null)
                )
            }
        }

        // The current user is fetched asynchronously on every click, and user!! throws if it
        // resolves to null. This call and the video button's call differ only in the false/true
        // flag.
        root.findViewById<ImageButton>(R.id.team_button_call).setOnClickListener { callBtn ->
            AppManager.getCurrentUser { user ->
                CallManager.hostNewCall(callBtn.context, teamUsers, false, user!!)
            }
        }

        root.findViewById<ImageButton>(R.id.team_button_video).setOnClickListener { videoBtn ->
            AppManager.getCurrentUser { user ->
                CallManager.hostNewCall(videoBtn.context, teamUsers, true, user!!)
            }
        }

        return root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // By this point onCreateView has set userRefPaths and viewAdapter, which loadTeamUsers
        // needs.
        loadTeamUsers()
    }

    private fun loadTeamUsers() {
        // Each stored path string becomes a DocumentReference. An empty path array gives an empty
        // list to getAllUsers.
        val userRefs = userRefPaths.map {
            Firebase.firestore.document(it)
        }

        UserManager.getAllUsers(userRefs) { userList ->
            teamUsers.clear()
            teamUsers.addAll(userList)

            viewAdapter.setDataset(userList)
        }
    }

    private fun deleteTeamAction() {
        MaterialDialog(requireContext()).show {

            title(text = "Delete?")
            message(text = "Are you sure you want to delete the $name team?\n\n" +
                    "This action is unrecoverable!")

            positiveButton(text = "Yes") {
                showLoading()

                // This deletes only the team document itself. The loading indicator shown above is
                // hidden by the complete listener, which runs after either success or failure.
                teamRef.delete()
                    .addOnSuccessListener {
                        DialogHelper.showSimpleDialog(
                            requireContext(),
                            "Success",
                            "The team has been deleted."
                        ) {
                            // Navigation back happens from the success dialog's callback, not as
                            // soon as the delete succeeds.
                            findNavController().navigateUp()
                        }
                    }
                    .addOnFailureListener {
                        DialogHelper.showError(requireContext(), "Failed to delete this team, please try again later.")
                    }
                    .addOnCompleteListener { hideLoading() }
            }

            negativeButton(text = "No") {
                it.dismiss()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        // The menu is inflated only for admins, so the delete item handled in
        // onOptionsItemSelected can only be reached by an admin.
        if (AppManager.isAdmin()) {
            inflater.inflate(R.menu.teams_contacts_admin_menu, menu)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.teams_contacts_admin_menu_delete_team -> {
                deleteTeamAction()
                return true
            }

            else -> return super.onOptionsItemSelected(item)
        }
    }
}
