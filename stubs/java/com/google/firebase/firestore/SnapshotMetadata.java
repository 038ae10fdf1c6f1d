// Stand-in for Firestore's SnapshotMetadata (Firebase is not served here). The in-memory Firestore
// has no server and no pending writes; the app only logs this object.
package com.google.firebase.firestore;

public final class SnapshotMetadata {
    static final SnapshotMetadata LOCAL = new SnapshotMetadata();

    private SnapshotMetadata() {}

    @Override
    public String toString() {
        // The text is fixed here. Firestore's metadata also has hasPendingWrites() and
        // isFromCache() getters.
        return "SnapshotMetadata{hasPendingWrites=false, isFromCache=false}";
    }
}
