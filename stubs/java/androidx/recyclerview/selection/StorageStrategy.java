// Stand-in for androidx.recyclerview.selection.StorageStrategy (recyclerview-selection is not
// served here): names the key type of a selection. Saving selections in instance state is not
// called by the app and is not provided.
package androidx.recyclerview.selection;

import androidx.annotation.NonNull;

/**
 * Keeps only the key type; the library's class also saves selections.
 */
public final class StorageStrategy<K> {
    private final Class<K> keyType;

    private StorageStrategy(Class<K> keyType) {
        this.keyType = keyType;
    }

    @NonNull
    public static StorageStrategy<Long> createLongStorage() {
        return new StorageStrategy<>(Long.class);
    }
}
