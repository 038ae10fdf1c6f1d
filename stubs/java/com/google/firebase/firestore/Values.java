// Part of the in-memory Firestore stand-in (Firebase is not served here): how stored values are
// encoded, copied, looked up and compared.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class Values {
    /** Result of getField for a field the document does not have (unlike a stored null). */
    static final Object MISSING = new Object();

    private Values() {}

    /**
     * Converts a value the app writes into stored form: whole numbers to Long, Float to Double,
     * Date to Timestamp, maps/lists/arrays to fresh HashMap/ArrayList, other objects to maps by
     * their properties. FieldValue markers stay until the commit resolves them.
     */
    static Object encode(Object v) {
        if (v == null || v instanceof String || v instanceof Boolean || v instanceof Long
                || v instanceof Double || v instanceof Timestamp || v instanceof DocumentReference
                || v instanceof FieldValue) {
            return v;
        }
        // Short and Byte are stored as Long here. Firestore's object mapper rejects them and
        // accepts only int, long, float and double.
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) return ((Number) v).longValue();
        if (v instanceof Float) return ((Float) v).doubleValue();
        // A Character is stored as a one-letter String here. Firestore's mapper rejects Characters
        // and asks for Strings.
        if (v instanceof Character) return v.toString();
        if (v instanceof Date) return new Timestamp((Date) v);
        if (v instanceof Enum) return ((Enum<?>) v).name();
        if (v instanceof Map) {
            Map<String, Object> out = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                if (!(e.getKey() instanceof String)) {
                    throw new IllegalArgumentException("Map keys must be Strings, found " + e.getKey());
                }
                out.put((String) e.getKey(), encode(e.getValue()));
            }
            return out;
        }
        // Any Collection, such as a Set, is stored as a list here. Firestore's mapper accepts only
        // Lists and rejects other collections.
        if (v instanceof Collection) {
            List<Object> out = new ArrayList<>();
            for (Object o : (Collection<?>) v) out.add(encode(o));
            return out;
        }
        // Arrays are stored as lists here. Firestore's mapper rejects arrays and asks for Lists
        // instead.
        if (v.getClass().isArray()) {
            List<Object> out = new ArrayList<>();
            for (int i = 0; i < Array.getLength(v); i++) out.add(encode(Array.get(v, i)));
            return out;
        }
        return BeanMapper.serialize(v);
    }

    /** Encodes a whole document: a Map or an object with properties. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> encodeDocument(Object data) {
        Object encoded = encode(data);
        if (!(encoded instanceof Map)) throw new IllegalArgumentException("Invalid document data: " + data);
        return (Map<String, Object>) encoded;
    }

    /** A copy with every FieldValue.serverTimestamp() replaced by now. */
    static Object resolve(Object v, Timestamp now) {
        if (v instanceof FieldValue) return now;
        if (v instanceof Map) {
            Map<String, Object> out = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) out.put((String) e.getKey(), resolve(e.getValue(), now));
            return out;
        }
        if (v instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object o : (List<?>) v) out.add(resolve(o, now));
            return out;
        }
        return v;
    }

    /** A mutable deep copy (maps and lists copied; Timestamps, references and scalars shared). */
    static Object deepCopy(Object v) {
        return resolve(v, null);
    }

    /** The value at a dotted field path, or MISSING. */
    static Object getField(Map<String, Object> doc, String fieldPath) {
        Object cur = doc;
        for (String part : fieldPath.split("\\.")) {
            if (!(cur instanceof Map) || !((Map<?, ?>) cur).containsKey(part)) return MISSING;
            cur = ((Map<?, ?>) cur).get(part);
        }
        return cur;
    }

    /** Sets a dotted field path in a (mutable) document, creating intermediate maps. */
    @SuppressWarnings("unchecked")
    static void setField(Map<String, Object> doc, String fieldPath, Object value) {
        String[] parts = fieldPath.split("\\.");
        Map<String, Object> cur = doc;
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = cur.get(parts[i]);
            if (!(next instanceof Map)) {
                next = new HashMap<String, Object>();
                cur.put(parts[i], next);
            }
            cur = (Map<String, Object>) next;
        }
        cur.put(parts[parts.length - 1], value);
    }

    static boolean equal(Object a, Object b) {
        return compare(a, b) == 0;
    }

    /** Firestore's order across types: null, booleans, numbers, timestamps, strings, references, arrays, maps. */
    static int compare(Object a, Object b) {
        int ta = typeOrder(a), tb = typeOrder(b);
        if (ta != tb) return Integer.compare(ta, tb);
        switch (ta) {
            case 0:
                return 0;
            case 1:
                return Boolean.compare((Boolean) a, (Boolean) b);
            case 2:
                if (a instanceof Long && b instanceof Long) return Long.compare((Long) a, (Long) b);
                // Double.compare puts NaN after every other number here. Firestore orders NaN
                // before all numbers.
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            case 3:
                return ((Timestamp) a).compareTo((Timestamp) b);
            case 4:
                return ((String) a).compareTo((String) b);
            case 5:
                return ((DocumentReference) a).getPath().compareTo(((DocumentReference) b).getPath());
            case 6: {
                Iterator<?> ia = ((List<?>) a).iterator(), ib = ((List<?>) b).iterator();
                while (ia.hasNext() && ib.hasNext()) {
                    int c = compare(ia.next(), ib.next());
                    if (c != 0) return c;
                }
                return Boolean.compare(ia.hasNext(), ib.hasNext());
            }
            default: {
                Iterator<? extends Map.Entry<?, ?>> ia = new TreeMap<>((Map<?, ?>) a).entrySet().iterator();
                Iterator<? extends Map.Entry<?, ?>> ib = new TreeMap<>((Map<?, ?>) b).entrySet().iterator();
                while (ia.hasNext() && ib.hasNext()) {
                    Map.Entry<?, ?> ea = ia.next(), eb = ib.next();
                    int c = ((String) ea.getKey()).compareTo((String) eb.getKey());
                    if (c == 0) c = compare(ea.getValue(), eb.getValue());
                    if (c != 0) return c;
                }
                return Boolean.compare(ia.hasNext(), ib.hasNext());
            }
        }
    }

    private static int typeOrder(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return 1;
        if (v instanceof Number) return 2;
        if (v instanceof Timestamp) return 3;
        if (v instanceof String) return 4;
        if (v instanceof DocumentReference) return 5;
        if (v instanceof List) return 6;
        return 7;
    }
}
