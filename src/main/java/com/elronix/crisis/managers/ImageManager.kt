package com.elronix.crisis.managers

import android.net.Uri
import android.util.Log
import com.google.firebase.storage.StorageReference

class ImageManager {
    
    companion object {
        private const val TAG = "Image Manager"

        internal val cachedMap = HashMap<String, Uri>()

        /**
         * Returns a URL for a storage reference's remote image location.
         * Once a valid URL has been generated for a particular imageRef, it is cached in a HashMap
         * so it doesn't need to be pulled fresh from Firebase again if requested later
         */
        fun getImageUrl(storageRef: StorageReference, callback: (Uri?) -> Unit) {
            // Keyed by storage path and never evicted. A hit calls back synchronously; a miss
            // calls back later, when the download task completes.
            if (cachedMap.containsKey(storageRef.path))
                callback(cachedMap[storageRef.path])
            else
                storageRef.downloadUrl.addOnSuccessListener { uri ->
                    cachedMap[storageRef.path] = uri
                    callback(uri)
                }.addOnFailureListener { exception ->
                    Log.e(TAG, "Exception getting image URL: ${exception.message}")
                    // Failures aren't cached, so a later request for this path retries.
                    callback(null)
                }
        }
    }
}
