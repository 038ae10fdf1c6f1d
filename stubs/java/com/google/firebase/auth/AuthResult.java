// Stand-in for Firebase Auth's AuthResult (the sign-in service is not reachable here): the success
// value of the FirebaseAuth stand-in's sign-in calls; the app reads nothing from it.
package com.google.firebase.auth;

/**
 * Has no members, unlike Firebase's AuthResult.
 */
public interface AuthResult {
}
