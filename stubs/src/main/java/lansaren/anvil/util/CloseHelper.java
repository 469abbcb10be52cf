// Stand-in for the maker's utility library: closes several resources, skipping nulls.
package lansaren.anvil.util;

public final class CloseHelper {

    private CloseHelper() {
    }

    /** Closes every non-null resource, even when one fails; the first failure is rethrown afterwards, unchecked. */
    public static void close(AutoCloseable... resources) {
        Throwable failure = null;
        for (AutoCloseable resource : resources) {
            try {
                if (resource != null)
                    resource.close();
            } catch (Throwable e) {
                if (failure == null)
                    failure = e;
                else
                    failure.addSuppressed(e);
            }
        }
        if (failure != null)
            throw LangUtil.rethrowUnchecked(failure);
    }
}
