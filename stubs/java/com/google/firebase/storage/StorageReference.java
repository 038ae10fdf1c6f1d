// Stand-in for Firebase Storage's StorageReference (Firebase is not served here): a path in the
// disk-backed storage stand-in ("/users/u1/u1.jpeg"); uploads write the file, downloads copy it,
// downloadUrl is the file: Uri of the stored file, listAll lists one folder level.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.firebase.internal.MainThreadTasks;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StorageReference {
    /** Path segments joined with '/', no leading or trailing slash; "" is the root. */
    private final String key;

    StorageReference(String key) {
        this.key = key;
    }

    /** A reference below this one; the path may hold several segments and stray slashes. */
    public StorageReference child(String pathString) {
        StringBuilder sb = new StringBuilder(key);
        for (String segment : pathString.split("/")) {
            if (segment.isEmpty()) continue;
            if (sb.length() > 0) sb.append('/');
            sb.append(segment);
        }
        return new StorageReference(sb.toString());
    }

    public String getPath() {
        return "/" + key;
    }

    public String getName() {
        return key.substring(key.lastIndexOf('/') + 1);
    }

    public UploadTask putBytes(byte[] bytes) {
        // The file is written during this call, before the task is returned, whereas Firebase
        // uploads in the background.
        return new UploadTask(MainThreadTasks.run(() -> {
            File file = file();
            File parent = file.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("Could not create folder " + parent);
            }
            Files.write(file.toPath(), bytes);
            return new UploadTask.TaskSnapshot();
        }));
    }

    public FileDownloadTask getFile(File destinationFile) {
        return new FileDownloadTask(MainThreadTasks.run(() -> {
            Files.copy(existingFile().toPath(), destinationFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return new FileDownloadTask.TaskSnapshot();
        }));
    }

    public Task<Uri> getDownloadUrl() {
        return MainThreadTasks.run(() -> Uri.fromFile(existingFile()));
    }

    /** The files (items) and folders (prefixes) directly below this reference, by name. */
    public Task<ListResult> listAll() {
        return MainThreadTasks.run(() -> {
            List<StorageReference> items = new ArrayList<>();
            List<StorageReference> prefixes = new ArrayList<>();
            File[] children = file().listFiles();
            if (children != null) {
                Arrays.sort(children);
                for (File c : children) (c.isDirectory() ? prefixes : items).add(child(c.getName()));
            }
            return new ListResult(items, prefixes);
        });
    }

    private File file() {
        return key.isEmpty() ? FirebaseStorage.rootDir() : new File(FirebaseStorage.rootDir(), key);
    }

    private File existingFile() throws FileNotFoundException {
        File f = file();
        // Firebase fails with a StorageException for a missing object; here a
        // FileNotFoundException is the task's failure.
        if (!f.isFile()) throw new FileNotFoundException("Object does not exist at location: " + getPath());
        return f;
    }
}
