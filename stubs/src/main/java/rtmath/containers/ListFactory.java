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

    /** Unlinks the node from the list; the node keeps its next link, so a walk may remove the node it is on. */
    public void remove(int list, int node) {
        int[] ends = lists.get(list);
        int prev = -1;
        for (int it = ends[0]; it != -1; prev = it, it = next.get(it)) {
            if (it != node)
                continue;
            if (prev < 0)
                ends[0] = next.get(node);
            else
                next.set(prev, next.get(node));
            if (ends[1] == node)
                ends[1] = prev;
            return;
        }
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
