// Stand-in for FirebaseInstanceId (its tokens come from Google's token server, not reachable
// here): getInstanceId() succeeds on the main looper with a token made on this machine, the same
// for the whole process ("local-" + a random UUID).
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.firebase.internal.MainThreadTasks;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private final InstanceIdResult result = new InstanceIdResult("local-" + UUID.randomUUID());

    private FirebaseInstanceId() {}

    /**
     * Unlike the real getInstance(), this needs no FirebaseApp and never throws.
     */
    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public Task<InstanceIdResult> getInstanceId() {
        return MainThreadTasks.run(() -> result);
    }
}
