// Stand-in for the maker's utility library: opens several resources, skipping nulls.
package lansaren.anvil.util;

public final class OpenHelper {

    private OpenHelper() {
    }

    public static void open(Disposable... resources) {
        for (Disposable resource : resources)
            if (resource != null)
                resource.open();
    }
}
