// Stand-in for the maker's rtmath library: many singly linked lists sharing one node pool, addressed by int handles (-1 = none).
package rtmath.containers;

import java.util.ArrayList;
import java.util.List;

public class ListFactory<T> {
    private final List<T> items = new ArrayList<>();
    private final List<Integer> next = new ArrayList<>();
    private final List<int[]> lists = new ArrayList<>(); // {first node, last node}

    /** Returns the id of a new empty list. */
    public int createList() {
        lists.add(new int[] {-1, -1});
        return lists.size() - 1;
    }

    /** Appends the item to the list and returns its node handle. */
    public int addLast(int list, T item) {
        int node = items.size();
        items.add(item);
        next.add(-1);
        int[] ends = lists.get(list);
        if (ends[1] < 0)
            ends[0] = node;
        else
            next.set(ends[1], node);
        ends[1] = node;
        return node;
    }

    public int getFirst(int list) {
        return lists.get(list)[0];
    }

    public int getNext(int node) {
        return next.get(node);
    }

    public T get(int node) {
        return items.get(node);
    }
}
