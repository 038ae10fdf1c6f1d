// Stand-in for Firestore's Query (Firebase is not served here): an immutable query over one
// collection of the in-memory Firestore. Filters: whereEqualTo (null matches a null or missing
// field), whereArrayContains, whereArrayContainsAny; orderBy (drops documents without the field,
// ties broken by document id); limit. Results come from get() or snapshot listeners.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.firebase.internal.MainThreadTasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Query {
    public enum Direction {
        ASCENDING, DESCENDING
    }

    private interface Filter {
        boolean matches(Map<String, Object> doc);
    }

    private static final class Order {
        final String field;
        final Direction direction;

        Order(String field, Direction direction) {
            this.field = field;
            this.direction = direction;
        }
    }

    final String collectionPath;
    private final List<Filter> filters;
    private final List<Order> orders;
    private final long limit;

    Query(String collectionPath) {
        this(collectionPath, Collections.emptyList(), Collections.emptyList(), -1);
    }

    private Query(String collectionPath, List<Filter> filters, List<Order> orders, long limit) {
        this.collectionPath = collectionPath;
        this.filters = filters;
        this.orders = orders;
        this.limit = limit;
    }

    private Query with(Filter filter) {
        List<Filter> f = new ArrayList<>(filters);
        f.add(filter);
        return new Query(collectionPath, f, orders, limit);
    }

    public Query whereEqualTo(String field, Object value) {
        final Object expected = Values.encode(value);
        return with(doc -> {
            Object v = Values.getField(doc, field);
            // A missing field matches a null filter here. Firestore matches only a stored null,
            // because documents without the field never appear in a where result.
            if (v == Values.MISSING) return expected == null;
            return Values.equal(v, expected);
        });
    }

    public Query whereArrayContains(String field, Object value) {
        final Object expected = Values.encode(value);
        return with(doc -> {
            Object v = Values.getField(doc, field);
            if (!(v instanceof List)) return false;
            for (Object element : (List<?>) v) {
                if (Values.equal(element, expected)) return true;
            }
            return false;
        });
    }

    /**
     * An empty list here just matches nothing, and no limit on the list's length is checked.
     * Firestore throws IllegalArgumentException for an empty list.
     */
    public Query whereArrayContainsAny(String field, List<?> values) {
        final List<?> expected = (List<?>) Values.encode(values);
        return with(doc -> {
            Object v = Values.getField(doc, field);
            if (!(v instanceof List)) return false;
            for (Object element : (List<?>) v) {
                for (Object e : expected) {
                    if (Values.equal(element, e)) return true;
                }
            }
            return false;
        });
    }

    public Query orderBy(String field) {
        return orderBy(field, Direction.ASCENDING);
    }

    public Query orderBy(String field, Direction direction) {
        List<Order> o = new ArrayList<>(orders);
        o.add(new Order(field, direction));
        return new Query(collectionPath, filters, o, limit);
    }

    public Query limit(long limit) {
        if (limit <= 0) throw new IllegalArgumentException("Invalid Query. Query limit (" + limit + ") is invalid. Limit must be positive.");
        return new Query(collectionPath, filters, orders, limit);
    }

    public Task<QuerySnapshot> get() {
        return MainThreadTasks.run(this::run);
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return MemoryStore.INSTANCE.listen(this::run, listener);
    }

    /** Runs the query against the store now. */
    QuerySnapshot run() {
        List<Map.Entry<String, Map<String, Object>>> matches = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> e : MemoryStore.INSTANCE.collection(collectionPath)) {
            boolean ok = true;
            for (Order o : orders) ok &= Values.getField(e.getValue(), o.field) != Values.MISSING;
            for (Filter f : filters) ok = ok && f.matches(e.getValue());
            if (ok) matches.add(e);
        }
        if (!orders.isEmpty()) {
            final Direction last = orders.get(orders.size() - 1).direction;
            matches.sort((a, b) -> {
                for (Order o : orders) {
                    int c = Values.compare(Values.getField(a.getValue(), o.field), Values.getField(b.getValue(), o.field));
                    if (c != 0) return o.direction == Direction.DESCENDING ? -c : c;
                }
                int c = a.getKey().compareTo(b.getKey());
                return last == Direction.DESCENDING ? -c : c;
            });
        }
        List<QueryDocumentSnapshot> docs = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> e : matches) {
            if (limit >= 0 && docs.size() >= limit) break;
            docs.add(new QueryDocumentSnapshot(new DocumentReference(e.getKey()), e.getValue()));
        }
        return new QuerySnapshot(docs);
    }
}
