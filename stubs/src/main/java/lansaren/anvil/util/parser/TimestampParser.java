// Stand-in for the maker's utility library: parses a date-time text to epoch milliseconds.
package lansaren.anvil.util.parser;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.TemporalAccessor;

/**
 * Accepts ISO-8601 date-times, with a zone or offset ("2024-01-02T10:00:00Z", "2024-01-02T12:00:00.5+02:00")
 * or without one (then UTC), a space in place of the 'T' ("2024-01-02 10:00:00.000"), and the FIX
 * UTCTimestamp form "20240102-10:00:00[.SSS]" (UTC). Anything else throws IllegalArgumentException.
 */
public final class TimestampParser {

    private TimestampParser() {
    }

    public static long parseTimestamp(CharSequence text) {
        if (text == null)
            throw new IllegalArgumentException("Timestamp is missing");
        String value = text.toString().trim();
        if (value.length() > 9 && value.charAt(8) == '-' && value.indexOf('-') == 8) // FIX yyyyMMdd-HH:mm:ss
            value = value.substring(0, 4) + '-' + value.substring(4, 6) + '-' + value.substring(6, 8) + 'T' + value.substring(9);
        else if (value.length() > 10 && value.charAt(10) == ' ')
            value = value.substring(0, 10) + 'T' + value.substring(11);
        try {
            TemporalAccessor parsed = DateTimeFormatter.ISO_DATE_TIME.parseBest(value, ZonedDateTime::from, LocalDateTime::from);
            if (parsed instanceof ZonedDateTime)
                return ((ZonedDateTime) parsed).toInstant().toEpochMilli();
            return ((LocalDateTime) parsed).toInstant(ZoneOffset.UTC).toEpochMilli();
        } catch (DateTimeParseException e) {
            throw new IllegalArgumentException("Invalid timestamp: " + text, e);
        }
    }
}
