// Stand-in for Firestore's WriteBatch (Firebase is not served here): collects set / update /
// delete for FirebaseFirestore.runBatch, which commits them to the in-memory Firestore all or none.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.List;

/**
 * Firebase's WriteBatch also has commit(); this one has none, so its ops take effect only through
 * runBatch.
 */
public class WriteBatch {
    public interface Function {
        void apply(WriteBatch batch);
    }

    final List<MemoryStore.Op> ops = new ArrayList<>();

    WriteBatch() {}

    public WriteBatch set(DocumentReference documentRef, Object data) {
        ops.add(documentRef.setOp(Values.encodeDocument(data)));
        return this;
    }

    public WriteBatch update(DocumentReference documentRef, String field, Object value, Object... moreFieldsAndValues) {
        ops.add(documentRef.updateOp(DocumentReference.fieldsAndValues(field, value, moreFieldsAndValues)));
        return this;
    }

    public WriteBatch delete(DocumentReference documentRef) {
        ops.add(documentRef.deleteOp());
        return this;
    }
}
