/*
 * Walks a BufferedLinkedList by integer keys, where -1 means no position. It can be reset for
 * reuse instead of allocating a new iterator. It holds the current key and looks up the next key
 * in advance.
 */
package lansaren.ember.algorithm.pack.xor;

import java.util.Iterator;
import java.util.NoSuchElementException;

import rtmath.containers.BufferedLinkedList;

public class ReusableLinkedListIterator<T> implements Iterator<T> {
    private BufferedLinkedList<T> list;
    private int key;
    private int nextKey;

    ReusableLinkedListIterator(BufferedLinkedList<T> list) {
        this.list = list;
        reset();
    }

    void reset() {
        this.key = -1;
        this.nextKey = getNextKey(key);
    }

    private int getNextKey(int key) {
        if (key == -1) {
            return list.getCount() > 0 ? list.getFirstKey() : -1;
        }
        return list.next(key);
    }

    @Override
    public boolean hasNext() {
        return nextKey >= 0;
    }

    @Override
    public T next() {
        if (!hasNext()) {
            throw new NoSuchElementException("No more elements in BufferedLinkedList");
        }
        T nextElement = list.getElementByKey(nextKey);
        key = nextKey;
        nextKey = getNextKey(key);
        return nextElement;
    }

    @Override
    public void remove() {
        // Steps back to the previous key after removing, so the next call to next continues with
        // the element after the removed one; a previous key of -1 restarts at the head.
        int prevKey = list.prev(key);
        list.remove(key);
        key = prevKey;
        nextKey = getNextKey(key);
    }
}
