// Stand-in for FirebaseFirestoreException (Firebase is not served here): the failure of an
// in-memory Firestore operation, carrying a message only (the app reads no error code).
package com.google.firebase.firestore;

public class FirebaseFirestoreException extends Exception {
    public FirebaseFirestoreException(String message) {
        super(message);
    }
}
