// Stand-in for the maker's logging library: one log line being built; commit() prints it.
package lansaren.gflog;

import com.epam.deltix.dfp.Decimal64Utils;
import lansaren.anvil.util.codec.AlphanumericCodec;

import java.time.Instant;

/** Appends do nothing when the level is disabled. */
public final class LogEntry {
    final Log log;
    final LogLevel level;
    private StringBuilder sb;

    LogEntry(Log log, LogLevel level) {
        this.log = log;
        this.level = level;
        // A new buffer per entry, unlike the real library, which reuses one entry per thread
        // without allocating.
        this.sb = log.isEnabled(level) ? new StringBuilder() : null;
    }

    boolean isOn() {
        return sb != null;
    }

    static String decimal(long value) {
        return Decimal64Utils.toString(value);
    }

    static String alphanumeric(long value) {
        return AlphanumericCodec.decode(value);
    }

    static String timestamp(long epochMillis) {
        return Instant.ofEpochMilli(epochMillis).toString();
    }

    public LogEntry append(CharSequence value) {
        if (sb != null)
            sb.append(value);
        return this;
    }

    public LogEntry append(char value) {
        if (sb != null)
            sb.append(value);
        return this;
    }

    public LogEntry append(long value) {
        if (sb != null)
            sb.append(value);
        return this;
    }

    public LogEntry append(double value) {
        if (sb != null)
            sb.append(value);
        return this;
    }

    public LogEntry append(boolean value) {
        if (sb != null)
            sb.append(value);
        return this;
    }

    public LogEntry append(Object value) {
        if (sb != null)
            sb.append(value);
        return this;
    }

    public LogEntry appendDecimal64(long value) {
        return sb != null ? append(decimal(value)) : this;
    }

    public LogEntry appendAlphanumeric(long value) {
        return sb != null ? append(alphanumeric(value)) : this;
    }

    /** Epoch milliseconds as an ISO instant. */
    public LogEntry appendTime(long epochMillis) {
        return sb != null ? append(timestamp(epochMillis)) : this;
    }

    /** Prints the line once; later appends and commits do nothing. */
    public void commit() {
        // Prints at once to System.err; the real library passes lines to its appenders.
        if (sb != null)
            log.print(level, sb);
        sb = null;
    }
}
