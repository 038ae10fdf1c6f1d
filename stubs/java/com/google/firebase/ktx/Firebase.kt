// Stand-in for com.google.firebase.ktx.Firebase (Firebase KTX is not served here): the receiver
// object of the Firebase.firestore / Firebase.auth / Firebase.storage extension properties.
package com.google.firebase.ktx

object Firebase
