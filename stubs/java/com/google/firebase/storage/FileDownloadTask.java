// Stand-in for Firebase Storage's FileDownloadTask (Firebase is not served here): getFile of the
// disk-backed storage stand-in, a Task completed on the main looper once the file is copied.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;

public class FileDownloadTask extends StorageTask<FileDownloadTask.TaskSnapshot> {
    FileDownloadTask(Task<TaskSnapshot> inner) {
        super(inner);
    }

    /** Success value of a download; the app reads nothing from it. */
    public static class TaskSnapshot {
        TaskSnapshot() {}
    }
}
