// Stand-in for the maker's rtmath library: CharSequence helpers.
package rtmath.containers;

public final class CharSequenceUtils {
    private CharSequenceUtils() {
    }

    /** Compares by content; two nulls are equal, null and non-null are not. */
    public static boolean equals(CharSequence a, CharSequence b) {
        if (a == null || b == null)
            return a == b;
        return a.toString().contentEquals(b);
    }
}
