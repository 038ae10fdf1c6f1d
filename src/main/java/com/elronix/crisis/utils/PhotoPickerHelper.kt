/*
 * Wraps the system content picker for images in two steps that must pair up. openPhotoAlbum
 * launches an ACTION_GET_CONTENT intent with REQUEST_CODE. The host later passes its
 * onActivityResult arguments to handleOnActivityResult, which filters on that code and decodes the
 * chosen image.
 */
package com.elronix.crisis.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.fragment.app.Fragment
import com.elronix.crisis.extensions.getFileName

/**
 * Picks an image from the device's photos. The result comes back to the host's onActivityResult
 * with REQUEST_CODE, which hands it to handleOnActivityResult.
 */
object PhotoPickerHelper {
    const val REQUEST_CODE = 20020

    /**
     * Starts the picker from the fragment when one is given, else from the activity; does nothing
     * when both are null.
     */
    fun openPhotoAlbum(activity: Activity?, fragment: Fragment?, allowMultiple: Boolean) {
        // CATEGORY_OPENABLE limits the choices to items that openInputStream can read later;
        // EXTRA_ALLOW_MULTIPLE only lets the user pick several.
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            type = "image/*"
            addCategory(Intent.CATEGORY_OPENABLE)
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple)
        }
        if (fragment != null)
            fragment.startActivityForResult(intent, REQUEST_CODE)
        else
            activity?.startActivityForResult(intent, REQUEST_CODE)
    }

    /**
     * For a successful pick, decodes the first picked image and calls back with it (null if it
     * cannot be decoded) and its file name. Other request codes and results are ignored.
     */
    fun handleOnActivityResult(context: Context, requestCode: Int, resultCode: Int, data: Intent?, callback: (Bitmap?, String?) -> Unit) {
        if (requestCode != REQUEST_CODE || resultCode != Activity.RESULT_OK) return
        // A single pick arrives in data.data and several arrive in clipData; only the first is
        // used, and an empty or missing result returns without calling back.
        val uri = data?.data ?: data?.clipData?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.uri ?: return
        val bitmap = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
        // If getFileName throws, the URI's last path segment serves as the name.
        val fileName = try {
            context.contentResolver.getFileName(uri)
        } catch (e: Exception) {
            uri.lastPathSegment
        }
        callback(bitmap, fileName)
    }
}
