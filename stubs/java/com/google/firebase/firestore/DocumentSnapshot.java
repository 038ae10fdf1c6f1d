// Stand-in for Firestore's DocumentSnapshot (Firebase is not served here): one document of the
// in-memory Firestore as it was when read. getData()/get() hand out mutable deep copies.
package com.google.firebase.firestore;

import java.util.Arrays;
import java.util.Map;

public class DocumentSnapshot {
    final DocumentReference ref;
    /** The stored map (never changed in place), or null when the document does not exist. */
    final Map<String, Object> stored;

    DocumentSnapshot(DocumentReference ref, Map<String, Object> stored) {
        this.ref = ref;
        this.stored = stored;
    }

    public String getId() {
        return ref.getId();
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> getData() {
        return stored == null ? null : (Map<String, Object>) Values.deepCopy(stored);
    }

    public Object get(String field) {
        if (stored == null) return null;
        Object v = Values.getField(stored, field);
        return v == Values.MISSING ? null : Values.deepCopy(v);
    }

    public Boolean getBoolean(String field) {
        Object v = get(field);
        if (v != null && !(v instanceof Boolean)) {
            throw new RuntimeException("Field '" + field + "' is not a java.lang.Boolean");
        }
        return (Boolean) v;
    }

    public boolean contains(String field) {
        return stored != null && Values.getField(stored, field) != Values.MISSING;
    }

    /**
     * Every snapshot here returns the same fixed metadata object, while Firestore reports
     * hasPendingWrites and isFromCache for each snapshot it delivers.
     */
    public SnapshotMetadata getMetadata() {
        return SnapshotMetadata.LOCAL;
    }

    /** The document as an object of the class, or null when the document does not exist. */
    public <T> T toObject(Class<T> valueType) {
        return stored == null ? null : BeanMapper.deserialize(stored, valueType, ref);
    }

    Object content() {
        return Arrays.asList(ref.getPath(), stored);
    }

    @Override
    public String toString() {
        return "DocumentSnapshot{key=" + ref.getPath() + ", data=" + stored + "}";
    }
}
