// Stand-in for the maker's utility library: null-safe helpers over any CharSequence.
package lansaren.anvil.util;

public final class CharSequenceUtil {

    private CharSequenceUtil() {
    }

    /** Same characters; two nulls are equal. */
    public static boolean equals(CharSequence a, CharSequence b) {
        if (a == b)
            return true;
        if (a == null || b == null || a.length() != b.length())
            return false;
        for (int i = 0; i < a.length(); i++)
            if (a.charAt(i) != b.charAt(i))
                return false;
        return true;
    }

    public static boolean isEmptyOrNull(CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static int indexOf(CharSequence text, char c) {
        return indexOf(text, 0, c);
    }

    public static int indexOf(CharSequence text, int fromIndex, char c) {
        for (int i = Math.max(fromIndex, 0); i < text.length(); i++)
            if (text.charAt(i) == c)
                return i;
        return -1;
    }

    public static boolean startsWith(CharSequence text, CharSequence prefix) {
        return text != null && text.length() >= prefix.length() && equals(text.subSequence(0, prefix.length()), prefix);
    }

    public static boolean contains(CharSequence text, CharSequence part) {
        return text != null && text.toString().contains(part);
    }

    public static String toString(CharSequence text) {
        return text == null ? null : text.toString();
    }

    /** The same value String.hashCode gives for these characters. */
    static int hash(CharSequence text) {
        int h = 0;
        for (int i = 0; i < text.length(); i++)
            h = 31 * h + text.charAt(i);
        return h;
    }
}
