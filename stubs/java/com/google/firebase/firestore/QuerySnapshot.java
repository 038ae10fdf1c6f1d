// Stand-in for Firestore's QuerySnapshot (Firebase is not served here): the documents of an
// in-memory Firestore query, iterable, with toObjects mapping each of them.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Firestore's QuerySnapshot also has size(), isEmpty() and getDocumentChanges(), which this stub
 * lacks.
 */
public class QuerySnapshot implements Iterable<QueryDocumentSnapshot> {
    private final List<QueryDocumentSnapshot> documents;

    QuerySnapshot(List<QueryDocumentSnapshot> documents) {
        this.documents = Collections.unmodifiableList(documents);
    }

    public List<DocumentSnapshot> getDocuments() {
        return new ArrayList<>(documents);
    }

    @Override
    public Iterator<QueryDocumentSnapshot> iterator() {
        return documents.iterator();
    }

    /** Every document as an object of the class, in a mutable list. */
    public <T> List<T> toObjects(Class<T> clazz) {
        List<T> out = new ArrayList<>();
        for (QueryDocumentSnapshot d : documents) out.add(d.toObject(clazz));
        return out;
    }
}
