/*
 * Moves the three arguments of the chat screen between a Bundle and a typed value. toBundle writes
 * them under fixed string keys, and fromBundle reads those same keys back. Renaming a key in only
 * one method breaks the round trip. The users list is written as Parcelable or as Serializable,
 * chosen at runtime by testing which of the two interfaces Users implements.
 */
package com.elronix.crisis.ui.messages

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavArgs
import com.elronix.crisis.models.Users
import java.io.Serializable

data class ChatFragmentArgs(
    val messageLogId: String,
    val title: String?,
    val usersList: Users?
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putString("messageLogId", this.messageLogId)
        result.putString("title", this.title)
        // Parcelable is tested first, so a type that implements both is written as Parcelable; a
        // type that implements neither throws instead of producing a bundle.
        if (Parcelable::class.java.isAssignableFrom(Users::class.java)) {
            result.putParcelable("usersList", this.usersList as Parcelable?)
        } else if (Serializable::class.java.isAssignableFrom(Users::class.java)) {
            result.putSerializable("usersList", this.usersList as Serializable?)
        } else {
            throw UnsupportedOperationException(
                    Users::class.java.name +
                            " must implement Parcelable or Serializable or must be an Enum."
            )
        }
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): ChatFragmentArgs {
            // The bundle's class loader is set before any read so the bundle can unparcel the
            // app's own Users type.
            bundle.classLoader = ChatFragmentArgs::class.java.classLoader
            val __messageLogId : String?
            if (bundle.containsKey("messageLogId")) {
                __messageLogId = bundle.getString("messageLogId")
                // For messageLogId, a key that is present but holds null is rejected, while title
                // below accepts null as long as its key exists.
                if (__messageLogId == null) {
                    throw IllegalArgumentException("Argument \"messageLogId\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"messageLogId\" is missing and does not have an android:defaultValue")
            }
            val __title : String?
            if (bundle.containsKey("title")) {
                __title = bundle.getString("title")
            } else {
                throw IllegalArgumentException("Required argument \"title\" is missing and does not have an android:defaultValue")
            }
            val __usersList : Users?
            if (bundle.containsKey("usersList")) {
                if (Parcelable::class.java.isAssignableFrom(Users::class.java) ||
                        Serializable::class.java.isAssignableFrom(Users::class.java)) {
                    // bundle.get returns whatever was stored under the key, so this cast passes a
                    // stored null through and throws ClassCastException for any other type.
                    __usersList = bundle.get("usersList") as Users?
                } else {
                    throw UnsupportedOperationException(
                            Users::class.java.name +
                                    " must implement Parcelable or Serializable or must be an Enum."
                    )
                }
            } else {
                throw IllegalArgumentException("Required argument \"usersList\" is missing and does not have an android:defaultValue")
            }
            return ChatFragmentArgs(__messageLogId, __title, __usersList)
        }
    }
}
