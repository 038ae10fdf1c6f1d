/*
 * Helpers that drive Robolectric screens for the job tests. The idle functions advance the main
 * looper's virtual clock so that posted work runs. startSignedIn and StartedActivities build
 * MainActivity, and the remaining functions read what a screen shows. Functions that start or
 * change a screen end by idling, so callers can assert straight away. StartedActivities keeps
 * every controller it builds so that its rule can shut them down after each test.
 */
package com.elronix.crisis

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.widget.Toolbar
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.elronix.crisis.managers.AppManager
import com.elronix.crisis.utils.PreferencesHelper
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/* Screen helpers the job tests share: idling, menus, dialogs, list rows, and the activities a test started. */

/** Runs the main looper's clock on by a second, so delayed posts (search debounce, list diffs) run. */
fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

/** Runs the main looper's clock on by 600 ms in three steps. */
fun idleUi() {
    // Each step runs whatever falls due by its end. At 600 ms a call, the 200 calls waitFor makes
    // cover 120 s of looper time.
    repeat(3) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)) }
}

/** Idles with [idleUi] until [condition] holds (work that finishes off the main thread), for at most ~4 s. */
fun waitFor(condition: () -> Boolean) {
    // Each round is 600 ms of virtual time plus a 20 ms real sleep. Over 200 rounds that is about
    // 4 s of wall time, which gives background threads real time to finish.
    repeat(200) {
        idleUi()
        // The condition is checked only after idling, so even one that already holds costs one
        // idle round.
        if (condition()) return
        Thread.sleep(20)
    }
    // Reached only when all 200 rounds pass without the condition holding.
    throw AssertionError("timed out")
}

/** Signs in as LoginActivity leaves it (Auth session, the prefs it saves), then starts MainActivity on the dashboard. */
fun startSignedIn(first: String, admin: Boolean = false): MainActivity {
    TestBackend.signIn("$first@example.com")
    // Set before MainActivity is built, so its start-up sees the same logging-in flag that sign-in
    // leaves.
    AppManager.setLoggingIn(true)
    // Writes through the app's own PreferencesHelper on the application context: the test company
    // id and the admin flag.
    PreferencesHelper(RuntimeEnvironment.getApplication()).apply {
        companyId = TestBackend.COMPANY
        isUserAdmin = admin
    }
    // setup() runs the lifecycle up to resumed and visible, so the dashboard is shown on return.
    // The controller is not kept, so StartedActivities will not destroy this activity.
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    idleUi()
    return activity
}

/**
 * The nav host's controller, used to check the current destination.
 */
fun MainActivity.nav() = findNavController(R.id.nav_host_fragment)

/** The action bar's menu as it is shown. */
fun menu(activity: Activity): Menu =
    activity.window.decorView.findViewById<Toolbar>(androidx.appcompat.R.id.action_bar).menu

/** The options menu as the action bar builds it (activity plus visible fragments). */
fun optionsMenu(activity: MainActivity): MenuBuilder {
    // A fresh MenuBuilder, so its items come only from the two panel callbacks below and not from
    // what the toolbar last showed.
    val menu = MenuBuilder(activity)
    activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu)
    // Prepare runs after create so that items hidden or shown in a prepare step are in their
    // displayed state.
    activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu)
    return menu
}

fun clickMenuItem(activity: MainActivity, id: Int) {
    // Looks the id up in a freshly built menu, so an item missing from it fails here. settle()
    // then lets the navigation or dialog that the click posts run.
    activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, optionsMenu(activity).findItem(id)!!)
    settle()
}

/** The message of the latest (Material) dialog, if any. */
fun dialogMessage(): String? =
    ShadowDialog.getLatestDialog()?.findViewById<TextView>(com.afollestad.materialdialogs.R.id.md_text_message)?.text?.toString()

/** Every text under [view], depth first. */
fun texts(view: View): List<String> = when (view) {
    is TextView -> listOf(view.text.toString())
    is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

/**
 * Same depth-first order as the View form, starting at the dialog window's root view.
 */
fun texts(dialog: Dialog) = texts(dialog.window!!.decorView)

/** Every row of the list, by adapter position. */
fun rows(rv: RecyclerView): List<View> =
    (0 until rv.adapter!!.itemCount).map { rv.findViewHolderForAdapterPosition(it)!!.itemView }

/**
 * Every row must contain a TextView with textId. Rows come from rows(), so the list must be laid
 * out with every position holding a view holder.
 */
fun rowTexts(rv: RecyclerView, textId: Int): List<String> = rows(rv).map { it.findViewById<TextView>(textId).text.toString() }

/**
 * The MainActivity screens a test starts. As a rule it pauses, stops and destroys those still running after
 * the test, so their receivers and listeners don't reach later tests.
 */
class StartedActivities : ExternalResource() {
    /**
     * Every controller this rule built, in start order, including those already destroyed.
     */
    private val controllers = mutableListOf<ActivityController<MainActivity>>()

    /**
     * A null intent gives a plain launch. The activity is fully set up and its controller recorded
     * before it is returned.
     */
    fun main(intent: Intent? = null): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { controllers.add(it) }.get()

    /**
     * Skips destroyed activities, so a second call, or one after a test destroyed a screen itself,
     * destroys nothing twice. It pauses, then stops, then destroys, in lifecycle order.
     */
    fun stopAll() = controllers.filter { !it.get().isDestroyed }.forEach { it.pause().stop().destroy() }

    /**
     * ExternalResource runs after() once each test ends, whether the test passed or failed.
     */
    override fun after() = stopAll()
}
