// Stand-in for Firebase Functions' HttpsCallableReference (the functions' servers are not reachable
// here): call() records (name, data) in FirebaseFunctions.calls and succeeds on the main looper.
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.firebase.internal.MainThreadTasks;

import java.util.HashMap;

public class HttpsCallableReference {
    private final String name;

    HttpsCallableReference(String name) {
        this.name = name;
    }

    public Task<HttpsCallableResult> call(Object data) {
        return MainThreadTasks.run(() -> {
            // Any function name succeeds here, while a real call to an unknown function fails.
            FirebaseFunctions.record(name, data);
            return new HttpsCallableResult(new HashMap<String, Object>());
        });
    }
}
