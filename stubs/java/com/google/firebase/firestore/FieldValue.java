// Stand-in for Firestore's FieldValue (Firebase is not served here): only serverTimestamp(), a
// marker the in-memory Firestore replaces with the commit time (Timestamp.now()).
package com.google.firebase.firestore;

public final class FieldValue {
    private static final FieldValue SERVER_TIMESTAMP = new FieldValue();

    private FieldValue() {}

    public static FieldValue serverTimestamp() {
        return SERVER_TIMESTAMP;
    }
}
