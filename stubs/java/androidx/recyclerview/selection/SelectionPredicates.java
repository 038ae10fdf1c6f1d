// Stand-in for androidx.recyclerview.selection.SelectionPredicates (recyclerview-selection is not
// served here): the "anything, any number of items" predicate the app uses.
package androidx.recyclerview.selection;

import androidx.annotation.NonNull;

public final class SelectionPredicates {

    private SelectionPredicates() {
    }

    /**
     * The library also has createSelectSingleAnything, allowing one item; this stub offers only
     * select-anything.
     */
    @NonNull
    public static <K> SelectionTracker.SelectionPredicate<K> createSelectAnything() {
        return new SelectionTracker.SelectionPredicate<K>() {
            @Override
            public boolean canSetStateForKey(@NonNull K key, boolean nextState) {
                return true;
            }

            @Override
            public boolean canSetStateAtPosition(int position, boolean nextState) {
                return true;
            }

            @Override
            public boolean canSelectMultiple() {
                return true;
            }
        };
    }
}
