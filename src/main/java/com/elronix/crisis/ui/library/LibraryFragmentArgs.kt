/*
 * Carries the library screen's one argument, a nullable folder path, into and out of a Bundle
 * under the "folderPath" key, so toBundle and fromBundle round-trip it.
 */
package com.elronix.crisis.ui.library

import android.os.Bundle
import androidx.navigation.NavArgs

data class LibraryFragmentArgs(
  val folderPath: String?
) : NavArgs {
  fun toBundle(): Bundle {
    val result = Bundle()
    result.putString("folderPath", this.folderPath)
    return result
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): LibraryFragmentArgs {
      bundle.setClassLoader(LibraryFragmentArgs::class.java.classLoader)
      val __folderPath : String?
      if (bundle.containsKey("folderPath")) {
        __folderPath = bundle.getString("folderPath")
      } else {
        // Only an absent key throws; a key present with a null value still yields a null
        // folderPath.
        throw IllegalArgumentException("Required argument \"folderPath\" is missing and does not have an android:defaultValue")
      }
      return LibraryFragmentArgs(__folderPath)
    }
  }
}
