// Stand-in for Firestore's CollectionReference (Firebase is not served here): a collection of the
// in-memory Firestore; document() makes a reference with a new 20-character id, add() stores a new
// document under such an id.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.firebase.internal.MainThreadTasks;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.Map;

public class CollectionReference extends Query {
    private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    CollectionReference(String path) {
        super(path);
    }

    public DocumentReference document() {
        StringBuilder id = new StringBuilder(20);
        for (int i = 0; i < 20; i++) id.append(ID_CHARS.charAt(RANDOM.nextInt(ID_CHARS.length())));
        return document(id.toString());
    }

    public DocumentReference document(String documentPath) {
        return FirebaseFirestore.getInstance().document(collectionPath + "/" + documentPath);
    }

    public Task<DocumentReference> add(Object data) {
        final DocumentReference ref = document();
        return MainThreadTasks.run(() -> {
            Map<String, Object> encoded = Values.encodeDocument(data);
            MemoryStore.INSTANCE.commit(Collections.singletonList(ref.setOp(encoded)));
            return ref;
        });
    }
}
