/*
 * Downloads files from Firebase Storage references or plain URLs and saves them where the user can
 * reach them. startLocalDownload checks storage permission, then on Android Q and later fetches
 * the file through downloadStorageRef and copies its bytes into a pending MediaStore Downloads
 * entry, publishing it when written; on older versions it lets the user pick a folder, copies the
 * download there and registers it with DownloadManager. downloadStorageRef keeps files in the app
 * cache by default and returns the file through a callback, with null meaning the download failed.
 * downloadUrlToFileCache streams a URL into the cache on an IO coroutine and delivers its result
 * on the main thread.
 */
package com.elronix.crisis.managers

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Build
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.callbacks.onCancel
import com.afollestad.materialdialogs.files.folderChooser
import com.google.firebase.storage.StorageReference
import com.elronix.crisis.extensions.getMimeType
import com.elronix.crisis.extensions.hideLoading
import com.elronix.crisis.extensions.showLoading
import com.elronix.crisis.extensions.toSimpleDateTimeStringFilenameSafe
import com.elronix.crisis.extensions.toValidFilenameString
import com.elronix.crisis.utils.DialogHelper
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class LibraryManager {
    companion object {

        /**
         * Request code handed to ActivityCompat.requestPermissions, so the activity's permission
         * result arrives tagged with this value.
         */
        const val RESULT_PERMISSIONS_STORAGE = 411
        private const val TAG = "LibraryManager"

        fun startLocalDownload(context: Context, itemStorageRef: StorageReference?) {

            // A null reference stops here with an error dialog, before any permission check or
            // loading indicator.
            if (itemStorageRef == null) {
                DialogHelper.showError(context, "Failed to find file data on the server.\n\nPlease check your connection and try again.")
                return
            }

            // On API 23 and later the runtime permission decides; a denial yields false after
            // asking or explaining, so the user must start the download again once permission is
            // granted, because this method does not resume by itself.
            var isPermissionGranted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val permissionStatus = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                when (permissionStatus) {
                    PERMISSION_DENIED -> {
                        Log.e(TAG, "PERMISSION REFUSED - REQUEST PERMISSION!!!")

                        // Only an Activity can show the system permission prompt; any other
                        // context gets an explanatory dialog instead.
                        if (context is Activity) {
                            ActivityCompat.requestPermissions(context, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), RESULT_PERMISSIONS_STORAGE)
                        } else {
                            DialogHelper.showError(
                                    context,
                                    "Saving to device permission has been denied, to fix this please open a file and tap on the cloud icon at the top-right of the page to enable this permission.")
                        }
                        false
                    }
                    PERMISSION_GRANTED -> {
                        Log.e(TAG, "PERMISSION GRANTED - startLocalDownload")
                        true
                    }
                    else -> {
                        false
                    }
                }
            } else {
                // SDK Version is less than 23 ...
                true
            }

            if (!isPermissionGranted) return

            // Shown before either branch; on the older branch a cancelled folder chooser hides it
            // again.
            context.showLoading("Downloading...")

            // From Q onward the file goes through MediaStore rather than a direct path into public
            // storage.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                CoroutineScope(Dispatchers.IO).launch {
                    // When the file is already cached, this callback runs right away on the IO
                    // thread, which is why the dialog work below goes through runOnUiThread.
                    downloadStorageRef(context, itemStorageRef) { receivedFile ->
                        // A failed download has already shown its error; only the loading
                        // indicator is left to hide, and nothing is saved.
                        if (receivedFile == null) {
                            context.hideLoading()
                            return@downloadStorageRef
                        }
                        // receivedFile is non-null past the check above, so its own name is always
                        // used here.
                        val fileName = receivedFile?.name ?: Date().toSimpleDateTimeStringFilenameSafe()

                        val values = ContentValues().apply {
                            put(MediaStore.Downloads.DISPLAY_NAME, fileName)
                            put(MediaStore.Downloads.MIME_TYPE, receivedFile.getMimeType())
                            // IS_PENDING 1 keeps the new entry hidden from other apps while its
                            // bytes are written; resetting it to 0 afterwards publishes it.
                            put(MediaStore.Downloads.IS_PENDING, 1)
                        }

                        val contentResolver = context.contentResolver
                        val collection = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                        val fileUri = contentResolver.insert(collection, values)
                        fileUri?.let {
                            contentResolver.openFileDescriptor(fileUri, "w")?.use {
                                // The whole cached file is read into memory and written to the
                                // entry in one call.
                                ParcelFileDescriptor.AutoCloseOutputStream(it).write(receivedFile.inputStream().readBytes())
                            }

                            values.clear()
                            values.put(MediaStore.Downloads.IS_PENDING, 0)
                            contentResolver.update(fileUri, values, null, null)

                            (context as Activity).runOnUiThread {
                                context.hideLoading()
                                DialogHelper.showSimpleDialog(context, "Success", "${receivedFile.name} has been saved to your Downloads directory.")
                            }
                        }
                    }
                }
            } else {
                // DownloadManager.
                val downloadsDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)

                val dialog = MaterialDialog(context).apply {
                    folderChooser(context, downloadsDirectory, allowFolderCreation = true) { dialog, folder ->
                        context.showLoading("Downloading...")
                        downloadStorageRef(context, itemStorageRef) { receivedFile ->
                            // A failed download has already shown its error; the loading indicator
                            // goes too.
                            if (receivedFile == null) context.hideLoading()
                            // A null file falls through to this timestamp name, but then copyTo
                            // below is skipped and nothing is saved.
                            val fileName = receivedFile?.name ?: Date().toSimpleDateTimeStringFilenameSafe()
                            val file = File(folder, fileName)
                            // copyTo with overwrite true replaces an existing file of the same
                            // name in the chosen folder.
                            receivedFile?.copyTo(file, true)?.let {
                                context.hideLoading()
                                val dm = ContextCompat.getSystemService(context, DownloadManager::class.java)
                                // Registers the copy with DownloadManager under the description
                                // "Flash", marked scannable and with a completion notification.
                                dm?.addCompletedDownload(it.name, "Flash", true, it.getMimeType(), it.path, it.length(), true)
                            }
                        }
                        // The chooser closes as soon as the download starts, without waiting for
                        // the callback.
                        dialog.dismiss()
                    }
                    // Cancelling the chooser downloads nothing, so the loading indicator shown
                    // before it goes.
                    onCancel { context.hideLoading() }
                }
                dialog.show()
            }

        }

        /**
         * Without customDir the file goes to the app cache, named after the storage reference's
         * name.
         */
        fun downloadStorageRef(context: Context,
                               storageRef: StorageReference,
                               customDir: File? = null,
                               isAllowOverwrite: Boolean = false,
                               callback: (File?) -> Unit) {
            Log.e(TAG, "downloadStorageRef()")

            val file = if (customDir != null) {
                File(customDir, storageRef.name)
            } else {
                File(context.cacheDir, storageRef.name)
            }

            Log.e(TAG, "File Directory = ${file.path}")

            // A cached copy is reused only with default arguments: calling twice for the same
            // reference name returns the first file at once with no network request, whereas any
            // customDir or isAllowOverwrite true always downloads again.
            if (!isAllowOverwrite && customDir == null && file.exists()) {
                Log.e(TAG, "File exists in Cache Dir: $file")
                callback(file)
            } else {
                Log.e(TAG, "downloading...")
                // getFile writes the remote object into the target file, replacing its contents.
                storageRef.getFile(file)
                        .addOnSuccessListener {
                            callback(file)
                        }
                        .addOnFailureListener {
                            Log.e(TAG, "downloadStorageRef() Exception:", it)
                            // The error dialog is shown here, so callers receiving null only need
                            // to clean up.
                            DialogHelper.showError(context, "Please check your Internet connection and try again.")
                            callback(null)
                        }
            }
        }

        fun downloadStorageRefToExternalDownloads(context: Context,
                                                  storageRef: StorageReference,
                                                  callback: (File?) -> Unit) {
            // Saves into a Flash subfolder of the public Downloads directory; mkdirs below also
            // creates any missing parents.
            val dirPath: String = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString() + "/Flash/"
            val flashDir = File(dirPath)

            if (!flashDir.exists()) {
                flashDir.mkdirs()
            }

            // Because a custom directory is passed, this always downloads afresh rather than
            // reusing an existing file.
            downloadStorageRef(context, storageRef, flashDir, false) { receivedFile ->
                callback(receivedFile)
            }
        }

        fun downloadUrlToFileCache(context: Context, path: String, callback: (File?) -> Unit) {
            // The coroutine runs in GlobalScope, so it is not cancelled when the calling screen
            // goes away.
            GlobalScope.launch(Dispatchers.IO) {
                try {
                    URL(path).openStream().use { input ->
                        val file = File(context.cacheDir, path.toValidFilenameString()!!)
                        FileOutputStream(file).use { output ->
                            input.copyTo(output)
                        }
                        // Success is delivered on the main thread, after the output stream is
                        // closed.
                        launch(Dispatchers.Main) { callback(file) }
                    }
                } catch (e: Exception) {
                    // A network error or an invalid URL reaches the caller as a null file, also on
                    // the main thread.
                    Log.e(TAG, "downloadUrlToFileCache() Exception:", e)
                    launch(Dispatchers.Main) { callback(null) }
                }
            }
        }

    }

}
