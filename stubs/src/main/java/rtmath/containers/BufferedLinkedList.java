// Stand-in for the maker's rtmath library: a doubly linked list on a reusable node buffer; entries are addressed by int keys (-1 = none).
package rtmath.containers;

import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A key stays valid until its entry is removed. Until a later add reuses it, next(key) of a removed
 * key still gives its old successor (so a forward scan survives removing the current entry), and
 * prev(key) gives a negative key.
 */
public class BufferedLinkedList<T> implements Iterable<T> {
    private Object[] elements;
    private int[] next;
    private int[] prev;
    private int first = -1;
    private int last = -1;
    private int free = -1; // last removed key, chained through prev
    private int used;      // keys handed out so far
    private int count;

    public BufferedLinkedList() {
        this(16);
    }

    public BufferedLinkedList(int initialCapacity) {
        int n = Math.max(1, initialCapacity);
        elements = new Object[n];
        next = new int[n];
        prev = new int[n];
    }

    public int getCount() {
        return count;
    }

    public boolean isEmpty() {
        return count == 0;
    }

    public void clear() {
        Arrays.fill(elements, null);
        first = last = free = -1;
        used = count = 0;
    }

    public int getFirstKey() {
        return first;
    }

    public int getLastKey() {
        return last;
    }

    public int next(int key) {
        return next[key];
    }

    public int prev(int key) {
        return prev[key];
    }

    @SuppressWarnings("unchecked")
    public T getElementByKey(int key) {
        return (T) elements[key];
    }

    /** Returns the first element, or null when empty. */
    public T getFirst() {
        return first < 0 ? null : getElementByKey(first);
    }

    public int addFirst(T element) {
        return link(element, -1, first);
    }

    public int addLast(T element) {
        return link(element, last, -1);
    }

    public int addBefore(int key, T element) {
        return link(element, prev[key], key);
    }

    public int addAfter(int key, T element) {
        return link(element, key, next[key]);
    }

    /** Removes the first element; does nothing when empty. */
    public void removeFirst() {
        if (first >= 0)
            remove(first);
    }

    public void remove(int key) {
        int p = prev[key], n = next[key];
        if (p < 0)
            first = n;
        else
            next[p] = n;
        if (n < 0)
            last = p;
        else
            prev[n] = p;
        elements[key] = null;
        // next[key] is kept; prev holds the free chain as -2 - key, so it stays negative
        prev[key] = -2 - free;
        free = key;
        count--;
    }

    private int link(T element, int p, int n) {
        int key;
        if (free >= 0) {
            key = free;
            free = -2 - prev[key];
        } else {
            if (used == elements.length) {
                int size = used * 2;
                elements = Arrays.copyOf(elements, size);
                next = Arrays.copyOf(next, size);
                prev = Arrays.copyOf(prev, size);
            }
            key = used++;
        }
        elements[key] = element;
        prev[key] = p;
        next[key] = n;
        if (p < 0)
            first = key;
        else
            next[p] = key;
        if (n < 0)
            last = key;
        else
            prev[n] = key;
        count++;
        return key;
    }

    @Override
    public Iterator<T> iterator() {
        return new Iterator<>() {
            private int key = first;

            public boolean hasNext() {
                return key >= 0;
            }

            public T next() {
                if (key < 0)
                    throw new NoSuchElementException();
                T element = getElementByKey(key);
                key = BufferedLinkedList.this.next[key];
                return element;
            }
        };
    }
}
