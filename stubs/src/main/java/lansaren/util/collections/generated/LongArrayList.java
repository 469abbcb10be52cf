// Stand-in for the maker's collections library: a growable list of longs; JSON form is an array of numbers.
package lansaren.util.collections.generated;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Arrays;

public class LongArrayList {
    private long[] data = new long[8];
    private int size;

    public LongArrayList() {
    }

    @JsonCreator
    public LongArrayList(long[] values) {
        data = values.clone();
        size = values.length;
    }

    public void add(long value) {
        setSize(size + 1);
        data[size - 1] = value;
    }

    public long get(int index) {
        return getLong(index);
    }

    public long getLong(int index) {
        if (index >= size)
            throw new IndexOutOfBoundsException(index);
        return data[index];
    }

    public void set(int index, long value) {
        getLong(index);
        data[index] = value;
    }

    /** Grows with zeros or cuts to the given size. */
    public void setSize(int newSize) {
        if (newSize > data.length)
            data = Arrays.copyOf(data, Math.max(newSize, data.length * 2));
        if (newSize > size)
            Arrays.fill(data, size, newSize, 0L);
        size = newSize;
    }

    public int size() {
        return size;
    }

    public void clear() {
        size = 0;
    }

    @JsonValue
    public long[] toArray() {
        return Arrays.copyOf(data, size);
    }
}
