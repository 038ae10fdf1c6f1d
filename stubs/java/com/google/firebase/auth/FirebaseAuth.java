// Stand-in for FirebaseAuth (a sign-in service, not reachable here): accounts live in memory for
// the process. createUserWithEmailAndPassword stores the account and signs it in with a new uid;
// signInWithEmailAndPassword succeeds only with that password; sendPasswordResetEmail fails for an
// unknown address (and sends nothing). Tasks complete on the main looper. resetForTests() forgets
// all accounts and signs out.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.firebase.internal.MainThreadTasks;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Accounts and the signed-in user exist only in this process's memory, so no server is contacted
 * and, unlike Firebase, nothing survives a restart.
 */
public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private static final class Account {
        final FirebaseUser user;
        final String password;

        Account(FirebaseUser user, String password) {
            this.user = user;
            this.password = password;
        }
    }

    private final Map<String, Account> accounts = new HashMap<>();
    private FirebaseUser currentUser;

    private FirebaseAuth() {}

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** Test hook: forgets every account and signs out. */
    public static void resetForTests() {
        synchronized (INSTANCE) {
            INSTANCE.accounts.clear();
            INSTANCE.currentUser = null;
        }
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        return MainThreadTasks.run(() -> {
            synchronized (this) {
                String key = key(email);
                // Failures are plain Exceptions carrying Firebase's messages, not the
                // FirebaseAuthException subclasses the real service gives, and any address
                // containing @ counts as well formed.
                if (key.isEmpty() || !key.contains("@")) throw new Exception("The email address is badly formatted.");
                if (password == null || password.length() < 6) throw new Exception("The given password is invalid. [ Password should be at least 6 characters ]");
                if (accounts.containsKey(key)) throw new Exception("The email address is already in use by another account.");
                FirebaseUser user = new FirebaseUser(UUID.randomUUID().toString().replace("-", "").substring(0, 28));
                accounts.put(key, new Account(user, password));
                currentUser = user;
                return new AuthResult() {};
            }
        });
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        return MainThreadTasks.run(() -> {
            synchronized (this) {
                Account account = accounts.get(key(email));
                if (account == null) throw new Exception("There is no user record corresponding to this identifier. The user may have been deleted.");
                if (!account.password.equals(password)) throw new Exception("The password is invalid or the user does not have a password.");
                currentUser = account.user;
                return new AuthResult() {};
            }
        });
    }

    public Task<Void> sendPasswordResetEmail(String email) {
        return MainThreadTasks.run(() -> {
            synchronized (this) {
                if (!accounts.containsKey(key(email))) throw new Exception("There is no user record corresponding to this identifier. The user may have been deleted.");
                return null;
            }
        });
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    private static String key(String email) {
        return email == null ? "" : email.trim().toLowerCase(Locale.US);
    }
}
