// Stand-in for Firebase Storage's UploadTask (Firebase is not served here): the upload of the
// disk-backed storage stand-in, a Task completed on the main looper once the file is written.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;

public class UploadTask extends StorageTask<UploadTask.TaskSnapshot> {
    UploadTask(Task<TaskSnapshot> inner) {
        super(inner);
    }

    /** Success value of an upload; the app reads nothing from it. */
    public static class TaskSnapshot {
        TaskSnapshot() {}
    }
}
