/*
 * Adapts a zzag list to IndexedListBase by passing the list's size and the page to the base
 * constructor and reading items from the list by index.
 */
package unnamed;

import com.google.android.gms.internal.common.zzag;

public final class IndexedListView extends IndexedListBase {

    public final zzag items;

    public IndexedListView(zzag items, int page) {
        super(items.size(), page);
        this.items = items;
    }

    @Override
    public final Object getItem(int index) {
        return this.items.get(index);
    }
}
