// Stand-in for the maker's utility library: an immutable copy of a text.
package lansaren.anvil.util;

/** Equal to another AsciiString or AsciiStringBuilder with the same characters. */
public final class AsciiString implements CharSequence {

    private final String text;

    public AsciiString(CharSequence text) {
        this.text = text.toString();
    }

    @Override
    public int length() {
        return text.length();
    }

    @Override
    public char charAt(int index) {
        return text.charAt(index);
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        return text.subSequence(start, end);
    }

    @Override
    public boolean equals(Object other) {
        return this == other || (other instanceof AsciiString || other instanceof AsciiStringBuilder)
                && CharSequenceUtil.equals(this, (CharSequence) other);
    }

    @Override
    public int hashCode() {
        return text.hashCode();
    }

    @Override
    public String toString() {
        return text;
    }
}
