// Stand-in for androidx.recyclerview.selection.ItemDetailsLookup (recyclerview-selection is not
// served here): finds the item under a touch event, with the position, key and hot-spot test the
// selection tracker reads.
package androidx.recyclerview.selection;

import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public abstract class ItemDetailsLookup<K> {

    @Nullable
    public abstract ItemDetails<K> getItemDetails(@NonNull MotionEvent e);

    public abstract static class ItemDetails<K> {

        public abstract int getPosition();

        @Nullable
        public abstract K getSelectionKey();

        /** A tap in the hot spot selects the item even when nothing is selected yet. */
        public boolean inSelectionHotspot(@NonNull MotionEvent e) {
            return false;
        }
    }
}
