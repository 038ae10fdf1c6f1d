/*
 * Makes a Firestore form model passable between Android components as a Parcel. writeToParcel and
 * the Parcel constructor must keep the same field order. Document references travel as path
 * strings and are rebuilt with the default Firestore instance, while fields travel as one Gson
 * JSON string.
 */
package com.elronix.crisis.models

import android.os.Parcel
import android.os.Parcelable
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class Form() : Parcelable {
    constructor(parcel: Parcel) : this() {
        reference = parcel.readString()?.let { Firebase.firestore.document(it) }
        title = parcel.readString()
        description = parcel.readString()
        document = parcel.readString()
        documentName = parcel.readString()

        // A null companies list is written as an empty one, so it comes back as an empty list
        // rather than null.
        val companyRefs = parcel.readArrayList(String::class.java.classLoader)?.map { Firebase.firestore.document(it.toString()) } ?: emptyList()
        companies = ArrayList(companyRefs)

        // Gson turns a null fields list into the text null and back into null; numbers inside the
        // maps come back as Double, so 3 reads as 3.0.
        fields = parcel.readString()?.let {
            Gson().fromJson(it, object : TypeToken<List<HashMap<String, Any>>>() {}.type)
        }
    }

    @DocumentId
    var reference: DocumentReference? = null
    var title: String? = null
    var description: String? = null
    var document: String? = null
    var documentName: String? = null
    var companies: List<DocumentReference>? = null
    var fields: List<HashMap<String, Any>>? = null

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(reference?.path)
        parcel.writeString(title)
        parcel.writeString(description)
        parcel.writeString(document)
        parcel.writeString(documentName)
        parcel.writeList(companies?.map { it.path } ?: ArrayList<String>())
        parcel.writeString(Gson().toJson(fields))
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Form> {
        override fun createFromParcel(parcel: Parcel): Form {
            return Form(parcel)
        }

        override fun newArray(size: Int): Array<Form?> {
            return arrayOfNulls(size)
        }
    }
}
