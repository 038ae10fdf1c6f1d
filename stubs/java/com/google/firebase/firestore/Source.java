// Stand-in for Firestore's Source (Firebase is not served here). The in-memory Firestore has a
// single copy of the data, so every source reads the same documents.
package com.google.firebase.firestore;

public enum Source {
    DEFAULT, SERVER, CACHE
}
