/*
 * Iterates a BufferedLinkedList by its int keys and can be rewound with reset instead of being
 * created anew. next records the returned key as the last key, and remove deletes that element and
 * carries on from its predecessor. A key of -1 means no element.
 */
package lansaren.ember.algorithm.pack.auction;

import java.util.Iterator;
import java.util.NoSuchElementException;

import rtmath.containers.BufferedLinkedList;

public class ReusableLinkedListIterator<T> implements Iterator<T> {
    private BufferedLinkedList<T> list;
    private int key;
    /**
     * Key that the following call to next returns. It is found in advance, so hasNext only checks
     * its sign.
     */
    private int nextKey;

    ReusableLinkedListIterator(BufferedLinkedList<T> list) {
        this.list = list;
        reset();
    }

    void reset() {
        key = -1;
        nextKey = getNextKey(key);
    }

    private int getNextKey(int key) {
        if (key == -1) {
            return list.getCount() > 0 ? list.getFirstKey() : -1;
        } else {
            return list.next(key);
        }
    }

    @Override
    public boolean hasNext() {
        return nextKey >= 0;
    }

    @Override
    public T next() {
        if (!hasNext())
            throw new NoSuchElementException("No more elements in BufferedLinkedList");

        T nextElement = list.getElementByKey(nextKey);
        key = nextKey;
        nextKey = getNextKey(key);

        return nextElement;
    }

    public boolean hasLast() {
        return key >= 0;
    }

    public T last() {
        if (!hasLast())
            return null;

        return list.getElementByKey(key);
    }

    /**
     * Only hides the last element; nextKey is kept, so iteration carries on unchanged.
     */
    public void clearLast() {
        key = -1;
    }

    @Override
    public void remove() {
        if (!hasLast())
            throw new NoSuchElementException("No last element to remove");

        // Moving key back to the predecessor lets getNextKey find the element after the removed
        // one. A predecessor of -1 makes getNextKey start from the list's first key.
        int prevKey = list.prev(key);
        list.remove(key);
        key = prevKey;

        nextKey = getNextKey(key);
    }
}
