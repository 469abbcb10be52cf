// Stand-in for the maker's rtmath library: a reusable, appendable CharSequence, equal to another by content.
package rtmath.containers;

/**
 * Holds its characters in a StringBuilder that assign clears and refills; equals and hashCode go
 * by content, matching only another MutableString.
 */
public class MutableString implements CharSequence {
    private final StringBuilder chars = new StringBuilder();

    public MutableString assign(CharSequence value) {
        chars.setLength(0);
        return append(value);
    }

    public MutableString append(CharSequence value) {
        chars.append(value);
        return this;
    }

    public MutableString append(char value) {
        chars.append(value);
        return this;
    }

    public MutableString append(long value) {
        chars.append(value);
        return this;
    }

    public void clear() {
        chars.setLength(0);
    }

    @Override
    public int length() {
        return chars.length();
    }

    @Override
    public char charAt(int index) {
        return chars.charAt(index);
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        return chars.substring(start, end);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof MutableString && toString().equals(other.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return chars.toString();
    }
}
