// Stand-in for FirebaseUser (Firebase Auth is not reachable here): an account of the in-memory
// FirebaseAuth stand-in; the app reads only its uid.
package com.google.firebase.auth;

/**
 * Holds only the uid, unlike Firebase's user.
 */
public class FirebaseUser {
    private final String uid;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }
}
