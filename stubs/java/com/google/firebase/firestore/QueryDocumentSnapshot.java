// Stand-in for Firestore's QueryDocumentSnapshot (Firebase is not served here): a document of a
// query result of the in-memory Firestore; it always exists, so toObject never returns null.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;

import java.util.Map;

public class QueryDocumentSnapshot extends DocumentSnapshot {
    QueryDocumentSnapshot(DocumentReference ref, Map<String, Object> stored) {
        super(ref, stored);
    }

    @NonNull
    @Override
    public <T> T toObject(@NonNull Class<T> valueType) {
        return BeanMapper.deserialize(stored, valueType, ref);
    }
}
