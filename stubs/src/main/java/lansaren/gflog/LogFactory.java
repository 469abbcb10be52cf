// Stand-in for the maker's logging library: hands out named logs.
package lansaren.gflog;

public final class LogFactory {
    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return getLog(type.getName());
    }

    public static Log getLog(String name) {
        return new Log(name);
    }
}
