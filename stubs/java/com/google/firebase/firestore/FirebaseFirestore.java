// Stand-in for FirebaseFirestore (Firebase is not served here): a working in-memory replacement,
// one store per process (MemoryStore) addressed by paths such as "users/abc". Every call returns a
// real gms Task completed on the main looper after the call returns. Tests call resetForTests()
// to drop all documents and snapshot listeners.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.firebase.internal.MainThreadTasks;

public class FirebaseFirestore {
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    private FirebaseFirestoreSettings settings = new FirebaseFirestoreSettings.Builder().build();

    private FirebaseFirestore() {}

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    /** Test hook: removes every document and snapshot listener. */
    public static void resetForTests() {
        MemoryStore.INSTANCE.reset();
    }

    public CollectionReference collection(String collectionPath) {
        if (segments(collectionPath) % 2 != 1) {
            throw new IllegalArgumentException("Invalid collection reference. Collection references must have an odd number of segments, but "
                    + collectionPath + " has " + segments(collectionPath));
        }
        return new CollectionReference(collectionPath);
    }

    public DocumentReference document(String documentPath) {
        if (segments(documentPath) % 2 != 0 || segments(documentPath) == 0) {
            throw new IllegalArgumentException("Invalid document reference. Document references must have an even number of segments, but "
                    + documentPath + " has " + segments(documentPath));
        }
        return new DocumentReference(documentPath);
    }

    /** Runs the function now, then commits what it added to the batch: all writes or none. */
    public Task<Void> runBatch(WriteBatch.Function function) {
        return MainThreadTasks.run(() -> {
            WriteBatch batch = new WriteBatch();
            function.apply(batch);
            MemoryStore.INSTANCE.commit(batch.ops);
            return null;
        });
    }

    public FirebaseFirestoreSettings getFirestoreSettings() {
        return settings;
    }

    public void setFirestoreSettings(FirebaseFirestoreSettings settings) {
        // Settings can be replaced at any time here, and the new value changes nothing. Firestore
        // throws IllegalStateException once the instance has been used.
        this.settings = settings;
    }

    private static int segments(String path) {
        if (path.isEmpty() || path.startsWith("/") || path.endsWith("/") || path.contains("//")) return -1;
        return path.split("/").length;
    }
}
