/*
 * Provides a ListIterator whose cursor moves between 0 and size and fetches elements through
 * getItem; subclasses supply only getItem. It supports reading only, and every mutating method
 * throws.
 */
package unnamed;

import java.util.ListIterator;
import java.util.NoSuchElementException;

/** A read-only ListIterator over the indexes 0..size, starting at position. */
public abstract class IndexedListBase implements ListIterator<Object> {
    private final int size;
    private int position;

    public IndexedListBase(int size, int position) {
        // The cursor may equal size, meaning the end; for size 3 and position 3, hasNext is false
        // and previous returns getItem(2).
        if (position < 0 || position > size) throw new IndexOutOfBoundsException("index " + position + " of " + size);
        this.size = size;
        this.position = position;
    }

    public abstract Object getItem(int index);

    public final boolean hasNext() { return position < size; }

    public final boolean hasPrevious() { return position > 0; }

    public final Object next() {
        if (!hasNext()) throw new NoSuchElementException();
        // Reads the item at the cursor and then advances, while previous moves back first, so next
        // then previous return the same element.
        return getItem(position++);
    }

    public final Object previous() {
        if (!hasPrevious()) throw new NoSuchElementException();
        return getItem(--position);
    }

    public final int nextIndex() { return position; }

    public final int previousIndex() { return position - 1; }

    public final void remove() { throw new UnsupportedOperationException(); }

    public final void set(Object o) { throw new UnsupportedOperationException(); }

    public final void add(Object o) { throw new UnsupportedOperationException(); }
}
