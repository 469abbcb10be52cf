// Stand-in for the maker's collections library: a reusable view of part of another CharSequence.
package lansaren.util.collections;

public class CharSubSequence implements CharSequence {
    private CharSequence string;
    private int start;
    private int end;

    /** Views string[start, end); a null string makes an empty sequence. */
    public CharSubSequence set(CharSequence string, int start, int end) {
        this.string = string;
        this.start = start;
        this.end = end;
        return this;
    }

    @Override
    public int length() {
        return string == null ? 0 : end - start;
    }

    @Override
    public char charAt(int index) {
        return string.charAt(start + index);
    }

    @Override
    public CharSequence subSequence(int from, int to) {
        return toString().subSequence(from, to);
    }

    @Override
    public String toString() {
        return string == null ? "" : string.subSequence(start, end).toString();
    }
}
