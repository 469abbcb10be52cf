// Stand-in for the maker's utility library: language helpers.
package lansaren.anvil.util;

public final class LangUtil {

    private LangUtil() {
    }

    /** Throws the given exception as it is, checked or not; declared to return one so callers can write {@code throw}. */
    public static RuntimeException rethrowUnchecked(Throwable error) {
        throw LangUtil.<RuntimeException>sneaky(error);
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> E sneaky(Throwable error) throws E {
        throw (E) error;
    }
}
