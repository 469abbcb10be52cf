// Stand-in for the maker's utility library: number parsing straight from a CharSequence.
package lansaren.anvil.util;

public final class CharSequenceParser {

    private CharSequenceParser() {
    }

    /** A decimal int with an optional sign; NumberFormatException otherwise. */
    public static int parseInt(CharSequence text) {
        if (text == null)
            throw new NumberFormatException("null");
        return Integer.parseInt(text, 0, text.length(), 10);
    }
}
