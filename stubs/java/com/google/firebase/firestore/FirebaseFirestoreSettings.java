// Stand-in for FirebaseFirestoreSettings (Firebase is not served here): the Builder takes the
// persistence flag the app sets; the in-memory Firestore lives for the process either way.
package com.google.firebase.firestore;

public final class FirebaseFirestoreSettings {
    private FirebaseFirestoreSettings() {}

    public static final class Builder {
        private boolean persistenceEnabled = true;

        public boolean isPersistenceEnabled() {
            return persistenceEnabled;
        }

        public void setPersistenceEnabled(boolean enabled) {
            this.persistenceEnabled = enabled;
        }

        public FirebaseFirestoreSettings build() {
            // The persistence flag is dropped here. Firestore's built settings still report it
            // through isPersistenceEnabled().
            return new FirebaseFirestoreSettings();
        }
    }
}
