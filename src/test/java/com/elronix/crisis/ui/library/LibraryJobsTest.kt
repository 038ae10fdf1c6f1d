/*
 * Exercises the library screen, which lists storage files under the signed-in user's company
 * folder, and FileViewerActivity, which opens a file according to its type. setUp uploads files
 * through Firebase Storage into the company root and a subfolder, plus one file under another
 * company that must never appear. Tests tap rows in MainActivity, take the intent it recorded
 * through shadowOf and build the viewer from it with Robolectric, as Android would. Admin
 * downloads go through MediaStore, which FakeMediaStore supplies by writing rows in memory and
 * bytes into the Downloads folder.
 */
package com.elronix.crisis.ui.library

import android.Manifest
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.getRecyclerView
import com.elronix.crisis.MainActivity
import com.elronix.crisis.R
import com.elronix.crisis.TestBackend
import com.elronix.crisis.TestBackend.downloadUrl
import com.elronix.crisis.dialogMessage
import com.elronix.crisis.idleUi
import com.elronix.crisis.rows
import com.elronix.crisis.startSignedIn
import com.elronix.crisis.waitFor
import com.github.barteksc.pdfviewer.PDFView
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.ktx.storage
import java.io.File
import java.net.URLEncoder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LibraryJobsTest {

    /**
     * Storage prefix of the test company; every listed path sits under it.
     */
    private val root = "companies/${TestBackend.COMPANY}"

    @Before
    fun setUp() {
        TestBackend.reset()
        TestBackend.addCompany()
        // The admin user is used by the download tests, where long press offers a menu; the plain
        // user is used everywhere else.
        TestBackend.addUser("Ada", "Admin", role = "admin")
        TestBackend.addUser("Bob", "Baker")
        put("$root/Manuals/guide.pdf", "guide")
        put("$root/Policies.pdf", "%PDF policies")
        put("$root/photo.png", "png")
        put("$root/intro.mp4", "mp4")
        put("$root/notes.docx", "docx")
        // A file under a second company that the listing must never include.
        put("companies/company2/secret.pdf", "secret")
    }

    @Test
    fun libraryCardListsFolderFirstWithSearchRefreshAndFolders() {
        val activity = openLibrary("bob")
        val list = activity.findViewById<RecyclerView>(R.id.library_recycler)

        // Folders come first, then files; "Policies.pdf" sorts before "intro.mp4", which matches
        // character-code order, where uppercase letters come before lowercase ones.
        assertEquals(listOf("Manuals", "Policies.pdf", "intro.mp4", "notes.docx", "photo.png"), names(list))
        assertEquals(R.drawable.icon_file_folder, icon(list, 0))
        assertEquals(R.drawable.icon_file_pdf, icon(list, 1))
        assertEquals(R.drawable.icon_file_video, icon(list, 2))

        // "PHO" matches "photo.png", so the search ignores case.
        activity.findViewById<SearchView>(R.id.library_search_view).setQuery("PHO", false)
        idleUi()
        assertEquals(listOf("photo.png"), names(list))
        // Clearing the query brings back the full list before the refresh check.
        activity.findViewById<SearchView>(R.id.library_search_view).setQuery("", false)
        idleUi()

        // Uploaded after the list loaded, so it appears only after a pull-to-refresh reloads the
        // listing.
        put("$root/zz-new.txt", "new")
        pullToRefresh(activity.findViewById(R.id.library_swipe_refresh_layout))
        assertEquals(listOf("Manuals", "Policies.pdf", "intro.mp4", "notes.docx", "photo.png", "zz-new.txt"), names(list))
        // The spinner must stop once the reload is done.
        assertEquals(false, activity.findViewById<SwipeRefreshLayout>(R.id.library_swipe_refresh_layout).isRefreshing)

        // Row 0 is the "Manuals" folder; opening it sets the action bar title to the folder name
        // and lists only its contents.
        rows(list)[0].performClick()
        idleUi()
        assertEquals("Manuals", activity.supportActionBar?.title)
        assertEquals(listOf("guide.pdf"), names(activity.findViewById(R.id.library_recycler)))
    }

    @Test
    fun filesOpenInTheViewerByType() {
        val activity = openLibrary("bob")

        // PDF: the viewer asks for storage access; once granted it downloads and shows the PDF.
        val pdf = openFile(activity, "Policies.pdf")
        // For a PDF the viewer first requests storage permission and waits for the answer before
        // downloading.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(pdf).lastRequestedPermission.requestedPermissions[0])
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Grants the permission and then delivers the result by hand, with request code 100, the
        // same code the next test checks.
        pdf.onRequestPermissionsResult(100, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        idleUi()
        val pdfView = pdf.findViewById<PDFView>(R.id.file_viewer_pdf_view)
        assertEquals(View.VISIBLE, pdfView.visibility)
        assertEquals("%PDF policies", pdfView.loadedFile.readText())
        assertEquals("Policies.pdf", pdf.title)

        // Image: downloaded, shown in the web view from the file.
        val image = openFile(activity, "photo.png")
        assertEquals("file:///" + File(image.cacheDir, "photo.png").absolutePath, loadedUrl(image))

        // Video: streamed in the web view from its download URL.
        val video = openFile(activity, "intro.mp4")
        // Videos are not downloaded; the web view loads their download URL directly.
        assertEquals(downloadUrl("$root/intro.mp4"), loadedUrl(video))

        // Other documents: the viewer URL the code builds (only recorded; nothing is fetched here).
        val doc = openFile(activity, "notes.docx")
        // Other documents open in an external viewer URL that carries the download URL,
        // URL-encoded as UTF-8, as a query parameter.
        assertEquals("https://docs.google.com/viewer?url=" + URLEncoder.encode(downloadUrl("$root/notes.docx"), "UTF-8"), loadedUrl(doc))
    }

    @Test
    fun viewerSaysWhenStorageIsRefusedOrTheFileIsGone() {
        val activity = openLibrary("bob")

        val pdf = openFile(activity, "Policies.pdf")
        // A denied permission shows this dialog instead of downloading.
        pdf.onRequestPermissionsResult(100, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_DENIED))
        idleUi()
        assertEquals(100, shadowOf(pdf).lastRequestedPermission.requestCode)
        assertEquals("Storage permission is needed to open or download this file.", dialogMessage())
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.md_button_positive).performClick()

        // A file removed from storage after the list was loaded.
        val intent = Intent(activity, FileViewerActivity::class.java)
            .putExtra("STORAGE_REF_PATH", "$root/gone.docx").putExtra("FILE_TITLE", "gone.docx")
        val doc = Robolectric.buildActivity(FileViewerActivity::class.java, intent).setup().get()
        idleUi()
        // The splash must be hidden (INVISIBLE) once the failure is known, and the error dialog
        // shown.
        assertEquals(View.INVISIBLE, doc.findViewById<View>(R.id.loading_splash).visibility)
        assertEquals("Failed to load file, please check Internet connection and try again.", dialogMessage())
    }

    @Test
    fun adminDownloadsFileToDeviceDownloads() {
        // Registers FakeMediaStore under the MediaStore authority so the app's resolver calls
        // reach it; the permission is granted first so no prompt interrupts the download.
        Robolectric.setupContentProvider(FakeMediaStore::class.java, MediaStore.AUTHORITY)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val activity = openLibrary("ada", admin = true)
        val list = activity.findViewById<RecyclerView>(R.id.library_recycler)

        // Row 1 is "Policies.pdf" in the listing order checked above.
        rows(list)[1].performLongClick()   // "Policies.pdf"
        idleUi()
        val menu = ShadowDialog.getLatestDialog() as MaterialDialog
        // Position 1 in the long-press menu is "Download".
        menu.getRecyclerView().findViewHolderForAdapterPosition(1)!!.itemView.performClick()   // "Download"
        // The download counts as finished once its row's IS_PENDING value has been updated to 0.
        waitFor { FakeMediaStore.rows.values.any { it.getAsInteger(MediaStore.Downloads.IS_PENDING) == 0 } }

        // FakeMediaStore writes the bytes into the public Downloads folder under the DISPLAY_NAME
        // given on insert.
        val saved = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Policies.pdf")
        assertEquals("%PDF policies", saved.readText())
        val done = ShadowDialog.getLatestDialog() as MaterialDialog
        assertEquals("Policies.pdf has been saved to your Downloads directory.", done.findViewById<TextView>(R.id.md_text_message).text)
    }

    @Test
    fun aFailedDownloadToDeviceShowsTheErrorAndEndsTheLoading() {
        Robolectric.setupContentProvider(FakeMediaStore::class.java, MediaStore.AUTHORITY)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val activity = openLibrary("ada", admin = true)
        // TestBackend's download URL has a local file path; deleting that file makes the fetch
        // fail after the list has loaded.
        File(Uri.parse(downloadUrl("$root/Policies.pdf")).path!!).delete()   // gone from the server since the list loaded

        rows(activity.findViewById(R.id.library_recycler))[1].performLongClick()
        idleUi()
        (ShadowDialog.getLatestDialog() as MaterialDialog).getRecyclerView().findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // Polls for the error dialog, then checks that the splash is hidden and that no MediaStore
        // row was inserted.
        waitFor { dialogMessage() == "Please check your Internet connection and try again." }
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.loading_splash).visibility)
        assertTrue(FakeMediaStore.rows.isEmpty())
    }

    @Test
    fun fileTypeAndAccessRules() {
        // An uppercase .MOV extension is still treated as this kind of video.
        put("$root/clip.MOV", "mov")
        val activity = openLibrary("bob")
        val list = activity.findViewById<RecyclerView>(R.id.library_recycler)

        // A .mov video goes to another app with its download URL.
        rows(list).first { name(it) == "clip.MOV" }.performClick()
        idleUi()
        val external = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, external.action)
        assertEquals(downloadUrl("$root/clip.MOV"), external.data.toString())
        assertEquals("video/*", external.type)

        // A user's long press offers nothing, and the viewer has no download item.
        val shown = ShadowDialog.getShownDialogs().size
        rows(list)[1].performLongClick()
        idleUi()
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
        val viewer = openFile(activity, "notes.docx")
        // The viewer's toolbar is found through the appcompat action_bar id; for a plain user it
        // has no download item.
        val toolbar = viewer.window.decorView.findViewById<Toolbar>(androidx.appcompat.R.id.action_bar)
        assertNull(toolbar.menu.findItem(R.id.file_viewer_menu_download))

        // A viewer opened with no file says so.
        val empty = Robolectric.buildActivity(FileViewerActivity::class.java, Intent()).setup().get()
        idleUi()
        val error = ShadowDialog.getLatestDialog() as MaterialDialog
        assertEquals("Failed to find file", error.findViewById<TextView>(R.id.md_text_message).text)
        error.findViewById<View>(R.id.md_button_positive).performClick()
        assertTrue(empty.isFinishing)
    }

    // --- helpers ---

    private fun put(path: String, text: String) {
        // Uploads the text's bytes, then idles so the upload completes before anything lists the
        // folder.
        Firebase.storage.reference.child(path).putBytes(text.toByteArray())
        TestBackend.idle()
    }

    private fun openLibrary(first: String, admin: Boolean = false): MainActivity {
        // The admin flag is passed on to startSignedIn, which chooses the role of the signed-in
        // user.
        val activity = startSignedIn(first, admin)
        activity.findViewById<View>(R.id.dash_library_card).performClick()
        idleUi()
        return activity
    }

    /** Taps the row and starts the activity it asked for, as Android would. */
    private fun openFile(activity: MainActivity, name: String): FileViewerActivity {
        rows(activity.findViewById(R.id.library_recycler)).first { name(it) == name }.performClick()
        idleUi()
        // Takes and removes the intent the row tap recorded and builds the viewer from it.
        val intent = shadowOf(activity).nextStartedActivity
        val viewer = Robolectric.buildActivity(FileViewerActivity::class.java, intent).setup().get()
        idleUi()
        return viewer
    }

    private fun loadedUrl(viewer: FileViewerActivity): String {
        val web = viewer.findViewById<WebView>(R.id.file_viewer_web_view)
        assertEquals(View.VISIBLE, web.visibility)
        // lastLoadedUrl records what loadUrl was given; nothing is fetched.
        return shadowOf(web).lastLoadedUrl
    }

    private fun pullToRefresh(swipe: SwipeRefreshLayout) {
        // Pulls down from y = 10 with twenty moves of 60 px, reaching 10 + 20 × 60 = 1210 at the
        // last move, far past the trigger distance, so the layout must already report refreshing.
        val x = swipe.width / 2f
        val t = SystemClock.uptimeMillis()
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10f, 0))
        for (i in 1..20) swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10L, MotionEvent.ACTION_MOVE, x, 10f + i * 60f, 0))
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 250, MotionEvent.ACTION_UP, x, 1210f, 0))
        assertTrue(swipe.isRefreshing)
        // The layout calls its listener when the spinner's view animation ends, and Robolectric does
        // not run view animations: call the listener the app set, as the layout would.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        idleUi()
    }

    private fun name(row: View) = row.findViewById<TextView>(R.id.item_storage_text_name).text.toString()

    private fun names(rv: RecyclerView) = rows(rv).map { name(it) }

    private fun icon(rv: RecyclerView, position: Int) =
        shadowOf(rows(rv)[position].findViewById<ImageView>(R.id.item_storage_image).drawable).createdFromResId

    /**
     * Android's MediaStore, which Robolectric lacks: Downloads rows in memory, their bytes written into
     * the device's Downloads folder under the DISPLAY_NAME given on insert.
     */
    class FakeMediaStore : ContentProvider() {
        companion object {
            /**
             * Kept in the companion so tests can read the rows; onCreate clears them each time the
             * provider is set up again.
             */
            val rows = mutableMapOf<Long, ContentValues>()
        }

        override fun onCreate() = true.also { rows.clear() }

        override fun insert(uri: Uri, values: ContentValues?): Uri {
            // Ids run 1, 2, 3, … from the current size, so the first insert gets id 1; the values
            // are copied so the caller's object and the stored row stay separate.
            val id = rows.size + 1L
            rows[id] = ContentValues(values)
            return ContentUris.withAppendedId(uri, id)
        }

        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
            val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).apply { mkdirs() }
            // The file name comes from the row's DISPLAY_NAME; !! throws for an id that was never
            // inserted.
            val name = rows[ContentUris.parseId(uri)]!!.getAsString(MediaStore.Downloads.DISPLAY_NAME)
            return ParcelFileDescriptor.open(File(dir, name), ParcelFileDescriptor.parseMode(mode))
        }

        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int {
            // Merges the new values into the row, which is how IS_PENDING becomes 0; it always
            // reports one row changed.
            rows[ContentUris.parseId(uri)]!!.putAll(values)
            return 1
        }

        /**
         * Queries, deletes and type lookups do nothing here: query returns null, delete reports 0
         * rows and getType returns null.
         */
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun getType(uri: Uri): String? = null
    }
}
