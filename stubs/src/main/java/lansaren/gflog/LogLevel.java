// Stand-in for the maker's logging library: log levels, lowest first.
package lansaren.gflog;

public enum LogLevel {
    TRACE, DEBUG, INFO, WARN, ERROR, FATAL
}
