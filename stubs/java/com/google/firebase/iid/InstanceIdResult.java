// Stand-in for FirebaseInstanceId's InstanceIdResult (Google's token server is not reachable
// here): holds the locally made token.
package com.google.firebase.iid;

/**
 * Firebase's InstanceIdResult is an interface that also has getId().
 */
public final class InstanceIdResult {
    private final String token;

    InstanceIdResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
