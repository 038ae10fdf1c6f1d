/*
 * Shows one library file, chosen by intent extras, from either a Firebase Storage path or a plain
 * download URL. onCreate reads the extras and picks a display route: PDFs and images are
 * downloaded to a cache file first, while video and other types are streamed into the WebView by
 * URL. Reading a storage file into the cache, like the admin-only manual download, waits on the
 * external storage permission. onRequestPermissionsResult resumes one of the two flows, chosen by
 * didStartManualDownload. A shared loading indicator is shown and hidden around each async fetch
 * and page load.
 */
package com.elronix.crisis.ui.library

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.afollestad.materialdialogs.MaterialDialog
import com.github.barteksc.pdfviewer.PDFView
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.ktx.storage
import com.elronix.crisis.BaseActivity
import com.elronix.crisis.R
import com.elronix.crisis.managers.AppManager
import com.elronix.crisis.managers.LibraryManager
import com.elronix.crisis.models.internal.FileType
import com.elronix.crisis.models.internal.LibraryItem
import com.elronix.crisis.utils.DialogHelper
import java.io.File
import java.net.URLEncoder

class FileViewerActivity : BaseActivity() {

    private lateinit var pdfView: PDFView
    private lateinit var webView: WebView

    private var itemStorageRef: StorageReference? = null
    private var downloadUrl: String? = null
    private var fileTitle: String? = null
    private var fileType: FileType = FileType.UNKNOWN

    /**
     * Set when the admin download asked for permission, so the permission result retries that
     * download rather than reloading the view; nothing resets it.
     */
    private var didStartManualDownload: Boolean = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_file_viewer)

        pdfView = findViewById<PDFView>(R.id.file_viewer_pdf_view)

        webView = findViewById<WebView>(R.id.file_viewer_web_view)
        webView.settings.javaScriptEnabled = true
        webView.settings.javaScriptCanOpenWindowsAutomatically = true
        webView.settings.domStorageEnabled = true
        webView.settings.defaultTextEncodingName = "utf-8"
        webView.scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
        // Every page start and finish toggles the loading indicator, so pages that navigate or
        // redirect inside the WebView show it again each time.
        webView.webViewClient = object: WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                view?.loadUrl(webView.url)
                return false
            }
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                showLoading()
            }
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                hideLoading()
            }
        }

        // Each extra is read on its own, and a missing extra leaves its field at the default.
        intent.extras?.getString("STORAGE_REF_PATH")?.let { storageRefPath ->
            itemStorageRef = Firebase.storage.reference.child(storageRefPath)
            Log.e("TEST", "STORAGE_REF_PATH = ${itemStorageRef?.path}")
        }

        intent.extras?.getString("DOWNLOAD_PATH")?.let { url ->
            downloadUrl = url
        }

        intent.extras?.getString("FILE_TITLE")?.let { itemTitle ->
            fileTitle = itemTitle
            // The type comes only from the title; with no title, fileType stays UNKNOWN and a
            // storage file goes to the document viewer branch.
            fileType = LibraryItem.getFileType(itemTitle)
        }

        title = fileTitle ?: "File"

        // A storage path wins over a download URL when both are given; with neither, the error
        // dialog closes the screen.
        if (itemStorageRef != null) {
            loadStorageRefUI()
        } else if (downloadUrl != null) {
            loadDownloadUrlUI()
        } else {
            DialogHelper.showError(this, "Failed to find file") {
                finish()
            }
        }

    }

    private fun loadStorageRefUI() {

        // PDF goes to cache and the PDF view (the positional true is isPDF), IMAGE to cache and
        // the WebView, VIDEO streams its URL straight into the WebView, and every other type,
        // UNKNOWN included, opens in the document viewer.
        itemStorageRef?.let { ref ->
            when (fileType) {
                FileType.PDF -> downloadToCacheAndOpen(ref, true)
                FileType.IMAGE -> downloadToCacheAndOpen(ref, isMedia = true)
                FileType.VIDEO -> streamFileIntoWebView(ref, true)
                else -> streamFileIntoWebView(ref)
            }
        }
    }

    private fun loadDownloadUrlUI() {

        showLoading()

        // Only reached when onCreate saw a non-null downloadUrl. The result always opens in the
        // PDF view, whatever the file type; a file that could not be fetched is reported instead.
        LibraryManager.downloadUrlToFileCache(this, downloadUrl!!) { file ->
            hideLoading()
            if (file == null) {
                DialogHelper.showError(this, "Failed to load file, please check Internet connection and try again.")
                return@downloadUrlToFileCache
            }
            pdfView.fromFile(file).load()
            pdfView.visibility = View.VISIBLE
        }
    }

    // Stream Firebase file into web view (Google Docs Viewer for documents)

    private fun streamFileIntoWebView(storageRef: StorageReference, isMedia: Boolean = false) {

        showLoading()

        // Resolving the download URL is asynchronous; exactly one of the two listeners below ends
        // the loading indicator.
        storageRef.downloadUrl
            .addOnSuccessListener { fireUri ->
                Log.e(localClassName, "Steaming - fireUri = $fireUri")
                hideLoading()

                if (isMedia) {
                    webView.loadUrl(fireUri.toString())
                } else {
                    var fileUri: String = fireUri.toString()
                    try {
                        fileUri = URLEncoder.encode(fireUri.toString(), "UTF-8")
                    } catch (t: Exception) {
                        Log.e(
                            localClassName,
                            "Failed to convert Firebase file into valid URL for Google Document Viewer",
                            t
                        )
                    }
                    webView.loadUrl("https://docs.google.com/viewer?url=$fileUri")
                }

                webView.visibility = View.VISIBLE
            }
            .addOnFailureListener { t ->
                Log.e(localClassName, "Exception getting firebase file URL: ${t.message}")
                hideLoading()
                DialogHelper.showError(this, "Failed to load file, please check Internet connection and try again.")
            }
    }

    // Download Firebase File

    private fun downloadToCacheAndOpen(storageRef: StorageReference, isPDF: Boolean? = false, isMedia: Boolean = false) {

        val ctx: Context = this

        // Without the permission, this only requests it with code 100 and returns. The result
        // handler then calls loadStorageRefUI again, which re-enters here.
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

            showLoading()

            // The callback gets null when the download failed, which is reported below.
            LibraryManager.downloadStorageRef(ctx, storageRef) { file: File? ->

                Log.e(localClassName, "Downloaded to file: ${file?.absolutePath}")

                hideLoading()

                if (file != null) {
                    // isMedia is checked before isPDF. The zoom and wide-viewport settings stay on
                    // the shared WebView for later loads.
                    if (isMedia) {
                        webView.settings.loadWithOverviewMode = true
                        webView.settings.useWideViewPort = true
                        webView.settings.builtInZoomControls = true
                        webView.settings.displayZoomControls = true
                        webView.settings.setSupportZoom(true)
                        webView.loadUrl("file:///${file.absolutePath}")
                        webView.visibility = View.VISIBLE
                    } else if (isPDF == true) {
                        Log.e("TEST", "OPENING IN PDF VIEWER!!!!!")
                        pdfView.fromFile(file).load()
                        pdfView.visibility = View.VISIBLE
                    } else {
                        Log.e("TEST", "DOWNLOAD - FALLBACK TO WEB VIEW!")
                        webView.loadUrl("file:///${file.absolutePath}")
                        webView.visibility = View.VISIBLE
                    }
                } else {
                    DialogHelper.showError(
                        this,
                        "Failed to download file, please check Internet connection and try again."
                    )
                }
            }

        } else {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 100
            )
        }
    }

    /**
     * Admin Menu
     */

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Only admins get this menu, so the download item below is reachable only by them.
        if (AppManager.isAdmin()) {
            menuInflater.inflate(R.menu.file_viewer_admin_menu, menu)
        }
        // The super result decides whether the menu is shown; for non-admins it stays empty.
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Home finishes the activity directly, so the up button returns to whatever screen started it.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.file_viewer_menu_download -> {
                startDownloadWithPermissionsCheck()
                true
            }
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun startDownloadWithPermissionsCheck() {

        Log.e(localClassName, "startDownloadWithPermissionCheck()")

        // Set before the check so a permission result triggered from here is known to come from
        // the manual download.
        didStartManualDownload = true

        val ctx = this@FileViewerActivity

        // Runtime permission checks apply from API 23 (M); on older versions the permission is
        // granted at install, so the download starts at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val permissionCheck: Int = ContextCompat.checkSelfPermission(
                ctx,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            if (permissionCheck == PackageManager.PERMISSION_DENIED) {
                Log.e(localClassName, "PERMISSION REFUSED - REQUEST PERMISSION!!!")
                // This request uses LibraryManager.RESULT_PERMISSIONS_STORAGE, while the view flow
                // uses 100. The handler ignores the code, so both are treated alike.
                ActivityCompat.requestPermissions(
                    ctx,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    LibraryManager.RESULT_PERMISSIONS_STORAGE
                )
            } else if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                Log.e(localClassName, "PERMISSION GRANTED - startLocalDownload")
                // itemStorageRef is passed as it is and may be null when the screen was opened by
                // download URL.
                LibraryManager.startLocalDownload(ctx, itemStorageRef)
            }
        } else {
            val dialog = MaterialDialog(ctx)
            LibraryManager.startLocalDownload(ctx, itemStorageRef)
            dialog.show()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        Log.e("TEST", "onRequestPermissionResult!!!")

        // Rechecks the live permission state instead of reading grantResults, so the outcome does
        // not depend on which request code or array came back.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // Permission: GRANTED
            Log.e("TEST", "Request - GRANTED - start download!")
            // A granted manual download re-enters startDownloadWithPermissionsCheck, which now
            // finds the permission granted and starts the download.
            if (didStartManualDownload) {
                startDownloadWithPermissionsCheck()
            } else {
                loadStorageRefUI()
            }
        } else {
            // Asking again at once would loop (a "don't ask again" denial answers at once), so the
            // user is told instead.
            Log.e("TEST", "Request - DENIED")
            DialogHelper.showError(this, "Storage permission is needed to open or download this file.")
        }
    }
}
