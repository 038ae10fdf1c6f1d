// Stand-in for Firebase Storage's StorageTask (Firebase is not served here): base of UploadTask and
// FileDownloadTask; a gms Task that forwards to the real Task the storage stand-in completes on the
// main looper.
package com.google.firebase.storage;

import android.app.Activity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.Executor;

/**
 * Only the methods overridden here work. Task's others, such as continueWith or
 * addOnCanceledListener, throw UnsupportedOperationException, whereas Firebase's StorageTask
 * supports them, along with pause, resume, cancel and progress listeners.
 */
public abstract class StorageTask<S> extends Task<S> {
    private final Task<S> inner;

    StorageTask(Task<S> inner) {
        this.inner = inner;
    }

    @Override
    public boolean isComplete() {
        return inner.isComplete();
    }

    @Override
    public boolean isSuccessful() {
        return inner.isSuccessful();
    }

    @Override
    public boolean isCanceled() {
        return inner.isCanceled();
    }

    @Override
    public S getResult() {
        return inner.getResult();
    }

    @Override
    public <X extends Throwable> S getResult(Class<X> exceptionType) throws X {
        return inner.getResult(exceptionType);
    }

    @Override
    public Exception getException() {
        return inner.getException();
    }

    @Override
    public Task<S> addOnSuccessListener(OnSuccessListener<? super S> listener) {
        inner.addOnSuccessListener(listener);
        return this;
    }

    @Override
    public Task<S> addOnSuccessListener(Executor executor, OnSuccessListener<? super S> listener) {
        inner.addOnSuccessListener(executor, listener);
        return this;
    }

    @Override
    public Task<S> addOnSuccessListener(Activity activity, OnSuccessListener<? super S> listener) {
        inner.addOnSuccessListener(activity, listener);
        return this;
    }

    @Override
    public Task<S> addOnFailureListener(OnFailureListener listener) {
        inner.addOnFailureListener(listener);
        return this;
    }

    @Override
    public Task<S> addOnFailureListener(Executor executor, OnFailureListener listener) {
        inner.addOnFailureListener(executor, listener);
        return this;
    }

    @Override
    public Task<S> addOnFailureListener(Activity activity, OnFailureListener listener) {
        inner.addOnFailureListener(activity, listener);
        return this;
    }

    @Override
    public Task<S> addOnCompleteListener(OnCompleteListener<S> listener) {
        inner.addOnCompleteListener(task -> listener.onComplete(this));
        return this;
    }
}
