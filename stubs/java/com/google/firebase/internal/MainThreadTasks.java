// Helper for the Firebase stand-ins (not part of any Firebase API): runs a stand-in operation at
// call time and completes the real gms Task it returns on the main looper, after the call returns,
// as the Firebase SDKs deliver their results.
package com.google.firebase.internal;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.concurrent.Callable;

public final class MainThreadTasks {
    private MainThreadTasks() {}

    public static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** Runs work now; the returned Task gets its result or exception in a later main-looper turn. */
    public static <T> Task<T> run(Callable<T> work) {
        final TaskCompletionSource<T> source = new TaskCompletionSource<>();
        try {
            final T result = work.call();
            post(() -> source.setResult(result));
        } catch (Exception e) {
            post(() -> source.setException(e));
        }
        return source.getTask();
    }
}
