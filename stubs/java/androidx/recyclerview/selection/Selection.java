// Stand-in for androidx.recyclerview.selection.Selection (recyclerview-selection is not served
// here): the live, read-only set of selected keys, in the order they were selected.
package androidx.recyclerview.selection;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public class Selection<K> implements Iterable<K> {
    /**
     * Holds no provisional keys; the library's contains and size also count its provisional
     * selection.
     */
    final Set<K> keys = new LinkedHashSet<>();

    Selection() {
    }

    public boolean contains(K key) {
        return keys.contains(key);
    }

    public int size() {
        return keys.size();
    }

    public boolean isEmpty() {
        return keys.isEmpty();
    }

    @NonNull
    @Override
    public Iterator<K> iterator() {
        return Collections.unmodifiableSet(keys).iterator();
    }

    @NonNull
    @Override
    public String toString() {
        return "Selection" + keys;
    }
}
