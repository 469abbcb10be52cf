/*
 * Walks a comma-separated string and returns each item as a view over its characters. The same
 * CharSubSequence is overwritten on every next call, so copy an item before advancing.
 */
package lansaren.ember.algorithm.util;

import lansaren.util.collections.CharSubSequence;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Allocation free read-only iterator over comma-separated string list.
 */
public class CommaSeparatedStringListIterator implements Iterator<CharSequence> {

    private final CharSubSequence current = new CharSubSequence();
    private CharSequence string;
	private int start;
	private int end;

	public CommaSeparatedStringListIterator() {
		reset(null);
	}
    public CommaSeparatedStringListIterator(CharSequence string) {
        reset(string);
    }

	public void reset(CharSequence string) {
		this.string = string;
		this.start = 0;
        // An end of -1 makes the first next start at index 0.
        this.end = -1;
	}

    @Override
	public boolean hasNext() {
		// A trailing comma yields one final empty item, as in "a,"; an empty or null string yields
		// none.
		return string != null && start < string.length() && end < (string.length());
	}

    @Override
	public CharSequence next() throws NoSuchElementException {
		if (!hasNext())
			throw new NoSuchElementException("Iterator does not have any more elements.");

        start = end + 1;
        end = start;
        while (end < string.length() && string.charAt(end) != ',')
            end++;
        current.set(string, start, end);
		return current;
	}
}
