/*
 * A Parcelable list of User objects whose overrides forward to ArrayList without change. No
 * elements travel through a Parcel: writeToParcel writes nothing and the Parcel constructor reads
 * nothing, so an instance rebuilt by CREATOR starts empty.
 */
package com.elronix.crisis.models

import android.os.Parcel
import android.os.Parcelable

class Users() : ArrayList<User>(), Parcelable {
    constructor(parcel: Parcel) : this()

    override fun writeToParcel(parcel: Parcel, flags: Int) {
    }

    override fun contains(element: User): Boolean {
        return super.contains(element)
    }

    override val size: Int
        get() = super.size

    override fun indexOf(element: User): Int {
        return super.indexOf(element)
    }

    override fun lastIndexOf(element: User): Int {
        return super.lastIndexOf(element)
    }

    override fun remove(element: User): Boolean {
        return super.remove(element)
    }

    override fun removeAt(index: Int): User {
        return super.removeAt(index)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android looks up this static CREATOR to rebuild Users from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<Users> {
        override fun createFromParcel(parcel: Parcel): Users {
            return Users(parcel)
        }

        override fun newArray(size: Int): Array<Users?> {
            return arrayOfNulls(size)
        }
    }
}
