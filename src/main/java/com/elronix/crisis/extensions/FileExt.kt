/*
 * Opens an existing file in another app by wrapping it in a FileProvider content Uri, tagging it
 * with a MIME type looked up from the text after the last dot, and showing a chooser. A missing
 * file or a null context does nothing, and exceptions are printed instead of thrown.
 */
package com.elronix.crisis.extensions

import android.content.Context
import android.content.Intent
import android.util.Log
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import java.io.File

fun File.openExternally(context: Context?) {
    try {
        if (this.exists()) {
            val intent = Intent(Intent.ACTION_VIEW)
            if (context != null) {
                val fileUri = FileProvider.getUriForFile(context, "com.elronix.crisis.fileprovider", this)
                intent.data = fileUri
                val mimeType = this.getMimeType()
                Log.e("TEST", "getMimeType() = $mimeType")
                intent.setDataAndType(intent.data, mimeType)
                // This flag lets the chosen app read the content Uri.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                context.startActivity(Intent.createChooser(intent, "Choose an application to open with:"))
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

fun File.getMimeType(): String? {
    return MimeTypeMap.getSingleton().getMimeTypeFromExtension(
        this.path.split(".").last().apply {
            Log.e("File", "extension string = $this \n\nresult = ${MimeTypeMap.getSingleton().getMimeTypeFromExtension(this)}")
        })
}
