// Stand-in for Firebase Storage's ListResult (Firebase is not served here): the files and folders
// one level below a reference of the disk-backed storage stand-in.
package com.google.firebase.storage;

import java.util.List;

/**
 * Firebase's ListResult also has getPageToken(); this one always holds the whole level.
 */
public final class ListResult {
    private final List<StorageReference> items;
    private final List<StorageReference> prefixes;

    ListResult(List<StorageReference> items, List<StorageReference> prefixes) {
        this.items = items;
        this.prefixes = prefixes;
    }

    public List<StorageReference> getItems() {
        return items;
    }

    public List<StorageReference> getPrefixes() {
        return prefixes;
    }
}
