// Stand-in for the maker's logging library: a named log writing "<ISO time> <LEVEL> [<name>] <message>" to System.err.
package lansaren.gflog;

import java.time.Instant;

/** Level INFO unless the system property log.level names another (read once). */
public class Log {
    private static final LogLevel THRESHOLD = threshold();

    private final String name;

    Log(String name) {
        this.name = name;
    }

    private static LogLevel threshold() {
        try {
            return LogLevel.valueOf(System.getProperty("log.level", "INFO").trim().toUpperCase());
        } catch (IllegalArgumentException e) {
            return LogLevel.INFO;
        }
    }

    void print(LogLevel level, CharSequence message) {
        System.err.println(Instant.now() + " " + level + " [" + name + "] " + message);
    }

    public boolean isEnabled(LogLevel level) {
        return level.compareTo(THRESHOLD) >= 0;
    }

    public boolean isTraceEnabled() {
        return isEnabled(LogLevel.TRACE);
    }

    public boolean isDebugEnabled() {
        return isEnabled(LogLevel.DEBUG);
    }

    public boolean isInfoEnabled() {
        return isEnabled(LogLevel.INFO);
    }

    public boolean isErrorEnabled() {
        return isEnabled(LogLevel.ERROR);
    }

    // Entries: append, then commit() prints.

    public LogEntry trace() {
        return new LogEntry(this, LogLevel.TRACE);
    }

    public LogEntry debug() {
        return new LogEntry(this, LogLevel.DEBUG);
    }

    public LogEntry info() {
        return new LogEntry(this, LogLevel.INFO);
    }

    public LogEntry warn() {
        return new LogEntry(this, LogLevel.WARN);
    }

    public LogEntry error() {
        return new LogEntry(this, LogLevel.ERROR);
    }

    public LogEntry fatal() {
        return new LogEntry(this, LogLevel.FATAL);
    }

    // Templates: each with(...) fills the next %s; the line prints once the last one is filled
    // (at once when there is none).

    public Template trace(String template) {
        return new Template(trace(), template);
    }

    public Template debug(String template) {
        return new Template(debug(), template);
    }

    public Template info(String template) {
        return new Template(info(), template);
    }

    public Template warn(String template) {
        return new Template(warn(), template);
    }

    public Template error(String template) {
        return new Template(error(), template);
    }

    public Template fatal(String template) {
        return new Template(fatal(), template);
    }

    public static final class Template {
        private final LogEntry entry;
        private final String text;
        private final boolean on;
        private int pos;

        Template(LogEntry entry, String text) {
            this.entry = entry;
            this.text = text;
            this.on = entry.isOn();
            if (on)
                advance();
        }

        /** Appends the text up to the next %s, or the rest and prints. */
        private void advance() {
            int i = text.indexOf("%s", pos);
            entry.append(text.substring(pos, i < 0 ? text.length() : i));
            if (i < 0) {
                entry.commit();
                pos = -1;
            } else {
                pos = i + 2;
            }
        }

        /** A value past the last %s prints the template again with the value appended. */
        private Template fill(String value) {
            if (pos < 0) {
                entry.log.print(entry.level, text + value);
            } else {
                entry.append(value);
                advance();
            }
            return this;
        }

        public Template with(Object value) {
            return on ? fill(String.valueOf(value)) : this;
        }

        public Template withDecimal64(long value) {
            return on ? fill(LogEntry.decimal(value)) : this;
        }

        public Template withAlphanumeric(long value) {
            return on ? fill(LogEntry.alphanumeric(value)) : this;
        }

        public Template withTimestamp(long epochMillis) {
            return on ? fill(LogEntry.timestamp(epochMillis)) : this;
        }
    }
}
