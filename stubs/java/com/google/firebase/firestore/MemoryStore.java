// Part of the in-memory Firestore stand-in (Firebase is not served here): the one process-wide
// store (document path -> field map) and its snapshot listeners. Stored maps are never changed in
// place; a write commits new maps, then every listener re-checks its result on the main looper.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;
import com.google.firebase.internal.MainThreadTasks;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class MemoryStore {
    static final MemoryStore INSTANCE = new MemoryStore();

    /** One write of a commit, applied to a working copy of the documents. */
    interface Op {
        void apply(Map<String, Map<String, Object>> docs, Timestamp now) throws FirebaseFirestoreException;
    }

    /** Computes a listener's current snapshot (called under the store lock). */
    interface SnapshotSource<S> {
        S snapshot();
    }

    private final TreeMap<String, Map<String, Object>> docs = new TreeMap<>();
    private final List<Watch<?>> watches = new ArrayList<>();

    private MemoryStore() {}

    /** Applies all ops or none; on success the listeners are asked to re-check. */
    synchronized void commit(List<Op> ops) throws FirebaseFirestoreException {
        TreeMap<String, Map<String, Object>> work = new TreeMap<>(docs);
        Timestamp now = Timestamp.now();
        for (Op op : ops) op.apply(work, now);
        docs.clear();
        docs.putAll(work);
        for (Watch<?> w : watches) MainThreadTasks.post(w::refresh);
    }

    synchronized Map<String, Object> read(String path) {
        return docs.get(path);
    }

    /** Documents directly in a collection, in path (= id) order. */
    synchronized List<Map.Entry<String, Map<String, Object>>> collection(String collectionPath) {
        List<Map.Entry<String, Map<String, Object>>> out = new ArrayList<>();
        String prefix = collectionPath + "/";
        for (Map.Entry<String, Map<String, Object>> e : docs.tailMap(prefix).entrySet()) {
            String key = e.getKey();
            if (!key.startsWith(prefix)) break;
            if (key.indexOf('/', prefix.length()) < 0) out.add(new AbstractMap.SimpleImmutableEntry<>(e));
        }
        return out;
    }

    <S> ListenerRegistration listen(SnapshotSource<S> source, EventListener<S> listener) {
        Watch<S> w = new Watch<>(source, listener);
        synchronized (this) {
            watches.add(w);
        }
        MainThreadTasks.post(w::refresh);
        return () -> {
            synchronized (MemoryStore.this) {
                w.active = false;
                watches.remove(w);
            }
        };
    }

    synchronized void reset() {
        docs.clear();
        for (Watch<?> w : watches) w.active = false;
        watches.clear();
    }

    private final class Watch<S> {
        final SnapshotSource<S> source;
        final EventListener<S> listener;
        boolean active = true;
        boolean delivered;
        Object lastContent;

        Watch(SnapshotSource<S> source, EventListener<S> listener) {
            this.source = source;
            this.listener = listener;
        }

        /** On the main looper: delivers the first snapshot, then only snapshots whose content changed. */
        void refresh() {
            S snapshot;
            synchronized (MemoryStore.this) {
                if (!active) return;
                snapshot = source.snapshot();
                Object content = content(snapshot);
                if (delivered && content.equals(lastContent)) return;
                delivered = true;
                lastContent = content;
            }
            // The error argument is always null here. Firestore passes a
            // FirebaseFirestoreException when a listen fails, for example when permission is
            // denied.
            listener.onEvent(snapshot, null);
        }
    }

    private static Object content(Object snapshot) {
        if (snapshot instanceof QuerySnapshot) {
            List<Object> out = new ArrayList<>();
            for (DocumentSnapshot d : ((QuerySnapshot) snapshot).getDocuments()) out.add(d.content());
            return out;
        }
        return ((DocumentSnapshot) snapshot).content();
    }
}
