/*
 * Writes a bitmap to a named JPEG file at quality 80, either on the IO dispatcher with the file
 * handed to a callback on the main thread, or on the caller's own thread with the file returned.
 * Both paths take the same steps: pick the directory, replace any existing file, compress into
 * memory, then write and close the bytes.
 */
package com.elronix.crisis.extensions

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun Bitmap.toFile(context: Context, name: String, customDirectory: File? = null, callback: (File) -> Unit) {

    // The work runs off the caller's thread, so the callback, not a return value, delivers the
    // file.
    GlobalScope.launch(Dispatchers.IO) {

        // With no customDirectory the app's cache directory is used, and a missing directory is
        // created first.
        val storagePath = customDirectory ?: context.cacheDir
        if (!storagePath.exists()) {
            storagePath.mkdir()
        }
        Log.e("Bitmap", "toFile - storage path = $storagePath")

        val file = File(storagePath, name)
        // An existing file with the same name is deleted first so that the new bytes replace it.
        if (file.exists()) {
            file.delete()
            Log.e("TEST", "DELETING OLD FILE!")
        }
        file.createNewFile()
        val byteArrayOutputStream = ByteArrayOutputStream()

        this@toFile.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream)
        val bitmapData = byteArrayOutputStream.toByteArray()

        val fileOutputStream = FileOutputStream(file)
        fileOutputStream.write(bitmapData)
        fileOutputStream.flush()
        fileOutputStream.close()

        // The callback runs on the main thread, and only after the stream has been closed.
        withContext(Dispatchers.Main) { callback(file) }
    }
}

/**
 * The same steps as toFile, but it blocks the calling thread and returns the file.
 */
fun Bitmap.toFileSynchronous(context: Context, name: String, customDirectory: File? = null): File {
    val storagePath = customDirectory ?: context.cacheDir
    if (!storagePath.exists()) {
        storagePath.mkdir()
    }
    Log.e("Bitmap", "toFile - storage path = $storagePath")

    val file = File(storagePath, name)
    if (file.exists()) {
        file.delete()
        Log.e("TEST", "DELETING OLD FILE!")
    }
    file.createNewFile()
    val byteArrayOutputStream = ByteArrayOutputStream()

    this@toFileSynchronous.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream)
    val bitmapData = byteArrayOutputStream.toByteArray()

    val fileOutputStream = FileOutputStream(file)
    fileOutputStream.write(bitmapData)
    fileOutputStream.flush()
    fileOutputStream.close()

    return file
}
