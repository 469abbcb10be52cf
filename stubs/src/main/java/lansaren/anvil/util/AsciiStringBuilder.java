// Stand-in for the maker's utility library: a reusable text buffer that is itself a CharSequence.
package lansaren.anvil.util;

import com.epam.deltix.dfp.Decimal64Utils;
import lansaren.anvil.util.codec.AlphanumericCodec;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

/** Mutable text; equal to another AsciiStringBuilder or AsciiString with the same characters. */
public final class AsciiStringBuilder implements CharSequence {

    private static final DateTimeFormatter TIMESTAMP_FORMAT =
            DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    private final StringBuilder text;

    public AsciiStringBuilder() {
        this(16);
    }

    public AsciiStringBuilder(int capacity) {
        text = new StringBuilder(capacity);
    }

    public AsciiStringBuilder clear() {
        text.setLength(0);
        return this;
    }

    public void setLength(int length) {
        text.setLength(length);
    }

    public AsciiStringBuilder append(CharSequence value) {
        text.append(value);
        return this;
    }

    public AsciiStringBuilder append(CharSequence value, int start, int end) {
        text.append(value, start, end);
        return this;
    }

    public AsciiStringBuilder append(char value) {
        text.append(value);
        return this;
    }

    public AsciiStringBuilder append(long value) {
        text.append(value);
        return this;
    }

    public AsciiStringBuilder append(Object value) {
        text.append(value);
        return this;
    }

    /** The decoded text, or "null" for Long.MIN_VALUE. */
    public AsciiStringBuilder appendAlphanumeric(long value) {
        return append(AlphanumericCodec.decode(value));
    }

    public AsciiStringBuilder appendDecimal64(long value) {
        return append(Decimal64Utils.toString(value));
    }

    /** Epoch milliseconds as an ISO-8601 instant, e.g. 2024-01-02T10:00:00.000Z; "null" for Long.MIN_VALUE. */
    public AsciiStringBuilder appendTimestamp(long value) {
        if (value == Long.MIN_VALUE)
            return append((Object) null);
        TIMESTAMP_FORMAT.formatTo(Instant.ofEpochMilli(value), text);
        return this;
    }

    @Override
    public int length() {
        return text.length();
    }

    @Override
    public char charAt(int index) {
        return text.charAt(index);
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        return text.subSequence(start, end);
    }

    @Override
    public boolean equals(Object other) {
        return this == other || (other instanceof AsciiStringBuilder || other instanceof AsciiString)
                && CharSequenceUtil.equals(this, (CharSequence) other);
    }

    @Override
    public int hashCode() {
        return CharSequenceUtil.hash(this);
    }

    @Override
    public String toString() {
        return text.toString();
    }
}
