// Stand-in for androidx.recyclerview.selection.ItemKeyProvider (recyclerview-selection is not
// served here): maps adapter positions to selection keys and back, as the app's adapters provide.
package androidx.recyclerview.selection;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public abstract class ItemKeyProvider<K> {
    /** Keys are known for every position (the provider maps them). */
    public static final int SCOPE_MAPPED = 0;

    private final int scope;

    /**
     * Any scope is accepted; the library rejects values other than its mapped and cached scopes.
     */
    protected ItemKeyProvider(int scope) {
        this.scope = scope;
    }

    @Nullable
    public abstract K getKey(int position);

    public abstract int getPosition(@NonNull K key);
}
