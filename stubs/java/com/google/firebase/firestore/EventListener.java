// Stand-in for Firestore's EventListener (Firebase is not served here): receives snapshots from
// the in-memory Firestore's snapshot listeners on the main thread.
package com.google.firebase.firestore;

import androidx.annotation.Nullable;

public interface EventListener<T> {
    void onEvent(@Nullable T value, @Nullable FirebaseFirestoreException error);
}
