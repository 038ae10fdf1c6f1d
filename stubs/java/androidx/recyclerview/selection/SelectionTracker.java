// Stand-in for androidx.recyclerview.selection.SelectionTracker (recyclerview-selection is not
// served here): a small working replacement. Builder(...).build() attaches a touch listener to the
// RecyclerView: a long press on a row selects it (starting a selection); a tap on a row toggles it
// while a selection exists, and selects it when nothing is selected yet but the tap is in the
// row's selection hot spot. Every change is checked against the predicate and re-binds the row
// (adapter.notifyItemChanged at keyProvider.getPosition(key)), so rows can show isSelected.
// Tests can drive it without touch events through select(key) / deselect(key) / clearSelection().
package androidx.recyclerview.selection;

import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Selection lives only in memory here, with no saving or restoring through instance state as the
 * library's tracker offers.
 */
public abstract class SelectionTracker<K> {

    SelectionTracker() {
    }

    @NonNull
    public abstract Selection<K> getSelection();

    public abstract boolean isSelected(K key);

    public abstract boolean hasSelection();

    /** Deselects everything; true when something was selected. */
    public abstract boolean clearSelection();

    /** Selects the key if the predicate allows; true when the selection changed. */
    public abstract boolean select(@NonNull K key);

    /** Deselects the key if the predicate allows; true when the selection changed. */
    public abstract boolean deselect(@NonNull K key);

    public abstract static class SelectionPredicate<K> {

        public abstract boolean canSetStateForKey(@NonNull K key, boolean nextState);

        public abstract boolean canSetStateAtPosition(int position, boolean nextState);

        public abstract boolean canSelectMultiple();
    }

    public static final class Builder<K> {
        private final String selectionId;
        private final RecyclerView recyclerView;
        private final ItemKeyProvider<K> keyProvider;
        private final ItemDetailsLookup<K> detailsLookup;
        private final StorageStrategy<K> storage;
        private SelectionPredicate<K> predicate = SelectionPredicates.createSelectAnything();

        /**
         * The selectionId and storage are stored but never read in this stub, whereas the library
         * uses them to key and encode the saved selection.
         */
        public Builder(@NonNull String selectionId, @NonNull RecyclerView recyclerView,
                       @NonNull ItemKeyProvider<K> keyProvider, @NonNull ItemDetailsLookup<K> detailsLookup,
                       @NonNull StorageStrategy<K> storage) {
            this.selectionId = selectionId;
            this.recyclerView = recyclerView;
            this.keyProvider = keyProvider;
            this.detailsLookup = detailsLookup;
            this.storage = storage;
        }

        @NonNull
        public Builder<K> withSelectionPredicate(@NonNull SelectionPredicate<K> predicate) {
            this.predicate = predicate;
            return this;
        }

        @NonNull
        public SelectionTracker<K> build() {
            TouchTracker<K> tracker = new TouchTracker<>(recyclerView, keyProvider, detailsLookup, predicate);
            tracker.attach();
            return tracker;
        }
    }

    /** The tracker build() makes. */
    private static final class TouchTracker<K> extends SelectionTracker<K> {
        private final RecyclerView recyclerView;
        private final ItemKeyProvider<K> keyProvider;
        private final ItemDetailsLookup<K> detailsLookup;
        private final SelectionPredicate<K> predicate;
        private final Selection<K> selection = new Selection<>();

        TouchTracker(RecyclerView recyclerView, ItemKeyProvider<K> keyProvider,
                     ItemDetailsLookup<K> detailsLookup, SelectionPredicate<K> predicate) {
            this.recyclerView = recyclerView;
            this.keyProvider = keyProvider;
            this.detailsLookup = detailsLookup;
            this.predicate = predicate;
        }

        void attach() {
            final GestureDetector detector = new GestureDetector(recyclerView.getContext(),
                    new GestureDetector.SimpleOnGestureListener() {
                        @Override
                        public boolean onDown(MotionEvent e) {
                            return true;
                        }

                        @Override
                        public void onLongPress(MotionEvent e) {
                            ItemDetailsLookup.ItemDetails<K> details = findDetails(e);
                            if (details != null) {
                                select(details.getSelectionKey());
                            }
                        }

                        @Override
                        public boolean onSingleTapUp(MotionEvent e) {
                            ItemDetailsLookup.ItemDetails<K> details = findDetails(e);
                            if (details == null) {
                                return false;
                            }
                            K key = details.getSelectionKey();
                            if (hasSelection()) {
                                if (isSelected(key)) {
                                    deselect(key);
                                } else {
                                    select(key);
                                }
                                return true;
                            }
                            if (details.inSelectionHotspot(e)) {
                                select(key);
                                return true;
                            }
                            return false;
                        }
                    });
            recyclerView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
                @Override
                public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                    // Only watches: the rows still get their own clicks, and the list still scrolls.
                    detector.onTouchEvent(e);
                    return false;
                }
            });
        }

        private ItemDetailsLookup.ItemDetails<K> findDetails(MotionEvent e) {
            ItemDetailsLookup.ItemDetails<K> details = detailsLookup.getItemDetails(e);
            if (details == null || details.getSelectionKey() == null
                    || details.getPosition() == RecyclerView.NO_POSITION) {
                return null;
            }
            return details;
        }

        @NonNull
        @Override
        public Selection<K> getSelection() {
            return selection;
        }

        @Override
        public boolean isSelected(K key) {
            return key != null && selection.contains(key);
        }

        @Override
        public boolean hasSelection() {
            return !selection.isEmpty();
        }

        @Override
        public boolean clearSelection() {
            if (selection.isEmpty()) {
                return false;
            }
            List<K> cleared = new ArrayList<>(selection.keys);
            selection.keys.clear();
            for (K key : cleared) {
                rebind(key);
            }
            return true;
        }

        @Override
        public boolean select(@NonNull K key) {
            if (key == null || selection.contains(key) || !allowed(key, true)) {
                return false;
            }
            if (!predicate.canSelectMultiple()) {
                clearSelection();
            }
            // No observers are told of the change here, unlike the library's tracker, which
            // notifies its SelectionObservers.
            selection.keys.add(key);
            rebind(key);
            return true;
        }

        @Override
        public boolean deselect(@NonNull K key) {
            if (key == null || !selection.contains(key) || !allowed(key, false)) {
                return false;
            }
            selection.keys.remove(key);
            rebind(key);
            return true;
        }

        private boolean allowed(K key, boolean nextState) {
            if (!predicate.canSetStateForKey(key, nextState)) {
                return false;
            }
            int position = keyProvider.getPosition(key);
            return position == RecyclerView.NO_POSITION || predicate.canSetStateAtPosition(position, nextState);
        }

        /** Re-binds the row of the key, if it is laid out, so it can show its new state. */
        private void rebind(K key) {
            final int position = keyProvider.getPosition(key);
            final RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
            if (position == RecyclerView.NO_POSITION || adapter == null) {
                return;
            }
            // The row is re-bound without a payload, whereas the library passes
            // SelectionTracker.SELECTION_CHANGED_MARKER so adapters can update only the selection
            // state.
            if (recyclerView.isComputingLayout()) {
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyItemChanged(position);
                    }
                });
            } else {
                adapter.notifyItemChanged(position);
            }
        }
    }
}
