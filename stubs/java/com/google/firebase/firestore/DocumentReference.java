// Stand-in for Firestore's DocumentReference (Firebase is not served here): the path of one
// document of the in-memory Firestore ("collection/id", no leading slash), equal by path; reads,
// writes (set replaces, update merges and fails on a missing document, delete) and snapshot
// listeners. Also a value that documents can hold.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.firebase.internal.MainThreadTasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DocumentReference {
    private final String path;

    DocumentReference(String path) {
        this.path = path;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public String getPath() {
        return path;
    }

    /**
     * Unlike Firestore, which reads asynchronously, the stub reads the in-memory store at call
     * time and only completes the Task on a later main-looper turn.
     */
    public Task<DocumentSnapshot> get() {
        return MainThreadTasks.run(this::snapshot);
    }

    /** Every source reads the same in-memory data. */
    public Task<DocumentSnapshot> get(Source source) {
        return get();
    }

    public Task<Void> set(Object data) {
        return commit(() -> setOp(Values.encodeDocument(data)));
    }

    public Task<Void> update(Map<String, Object> data) {
        return commit(() -> updateOp(data));
    }

    public Task<Void> update(String field, Object value, Object... moreFieldsAndValues) {
        return commit(() -> updateOp(fieldsAndValues(field, value, moreFieldsAndValues)));
    }

    public Task<Void> delete() {
        return commit(this::deleteOp);
    }

    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return MemoryStore.INSTANCE.listen(this::snapshot, listener);
    }

    DocumentSnapshot snapshot() {
        return new DocumentSnapshot(this, MemoryStore.INSTANCE.read(path));
    }

    private interface OpFactory {
        MemoryStore.Op make();
    }

    private static Task<Void> commit(OpFactory factory) {
        return MainThreadTasks.run(() -> {
            MemoryStore.INSTANCE.commit(Collections.singletonList(factory.make()));
            return null;
        });
    }

    static Map<String, Object> fieldsAndValues(String field, Object value, Object... more) {
        if (more.length % 2 != 0) throw new IllegalArgumentException("Missing value in call to update(); there must be an even number of arguments");
        Map<String, Object> map = new HashMap<>();
        map.put(field, value);
        for (int i = 0; i < more.length; i += 2) map.put((String) more[i], more[i + 1]);
        return map;
    }

    MemoryStore.Op setOp(Map<String, Object> encoded) {
        return (docs, now) -> docs.put(path, resolved(encoded, now));
    }

    MemoryStore.Op updateOp(Map<String, Object> data) {
        final Map<String, Object> encoded = Values.encodeDocument(data);
        return (docs, now) -> {
            Map<String, Object> old = docs.get(path);
            // Firestore also fails an update of a missing document, but its exception carries the
            // NOT_FOUND code; this stub's exception holds only the message.
            if (old == null) throw new FirebaseFirestoreException("NOT_FOUND: No document to update: " + path);
            Map<String, Object> doc = resolved(old, null);
            for (Map.Entry<String, Object> e : resolved(encoded, now).entrySet()) {
                Values.setField(doc, e.getKey(), e.getValue());
            }
            docs.put(path, doc);
        };
    }

    MemoryStore.Op deleteOp() {
        return (docs, now) -> docs.remove(path);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> resolved(Map<String, Object> map, com.google.firebase.Timestamp now) {
        return (Map<String, Object>) Values.resolve(map, now);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DocumentReference && ((DocumentReference) o).path.equals(path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return "DocumentReference(" + path + ")";
    }
}
