// Stand-in for FirebaseStorage (Firebase is not served here): a working replacement on this
// machine's disk. Objects are files under the folder named by the system property
// "firebase.storage.dir" (default: <user.dir>/target/firebase-storage), read when used.
// resetForTests() deletes everything stored.
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    private FirebaseStorage() {}

    /**
     * This needs no FirebaseApp or bucket, while Firebase's getInstance() throws when the default
     * app is not initialized.
     */
    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }

    /** Test hook: deletes every stored object. */
    public static void resetForTests() {
        File root = rootDir();
        File[] children = root.listFiles();
        if (children != null) {
            for (File f : children) deleteRecursively(f);
        }
    }

    static File rootDir() {
        return new File(System.getProperty("firebase.storage.dir",
                System.getProperty("user.dir") + File.separator + "target" + File.separator + "firebase-storage"));
    }

    private static void deleteRecursively(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) deleteRecursively(c);
        }
        f.delete();
    }
}
