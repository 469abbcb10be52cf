// Stand-in for the maker's utility library: packs a short ASCII text (ids, venues, currencies) into a long.
package lansaren.anvil.util.codec;

import lansaren.anvil.util.AsciiStringBuilder;

/**
 * Own packing. Long.MIN_VALUE stands for null. Two forms, told apart by the low 4 bits:
 * <ul>
 * <li>up to 10 characters in 0x20..0x5F (space, digits, upper case, punctuation): 6 bits each from bit 63 down,
 *     low 4 bits = length (0..10);</li>
 * <li>otherwise (e.g. lower case) up to 8 printable ASCII characters 0x20..0x7E: 7 bits each from bit 63 down,
 *     bits 4..7 = length, low 4 bits = 0xF.</li>
 * </ul>
 * Every text has exactly one form, so distinct texts give distinct longs, and "" encodes to 0. A text that fits
 * neither form is bad input and encodes to Long.MIN_VALUE, like null (SOR relies on that).
 */
public final class AlphanumericCodec {

    private static final int MAX_LENGTH = 10;
    private static final int MAX_MIXED_CASE_LENGTH = 8;

    private AlphanumericCodec() {
    }

    public static long encode(CharSequence text) {
        if (text == null)
            return Long.MIN_VALUE;

        int length = text.length();
        boolean narrow = length <= MAX_LENGTH;
        for (int i = 0; i < length; i++) {
            char c = text.charAt(i);
            if (c < 0x20 || c > 0x7E)
                return Long.MIN_VALUE;
            if (c > 0x5F)
                narrow = false;
        }

        long result = 0;
        if (narrow) {
            for (int i = 0; i < length; i++)
                result |= (long) (text.charAt(i) - 0x20) << (58 - 6 * i);
            return result | length;
        }
        if (length > MAX_MIXED_CASE_LENGTH)
            return Long.MIN_VALUE;
        for (int i = 0; i < length; i++)
            result |= (long) text.charAt(i) << (57 - 7 * i);
        return result | (length << 4) | 0xF;
    }

    public static String decode(long value) {
        if (value == Long.MIN_VALUE)
            return null;
        return decode(value, new AsciiStringBuilder(MAX_LENGTH)).toString();
    }

    /** Appends the decoded text to the builder (nothing for Long.MIN_VALUE) and returns the builder. */
    public static AsciiStringBuilder decode(long value, AsciiStringBuilder builder) {
        if (value == Long.MIN_VALUE)
            return builder;

        int form = (int) (value & 0xF);
        if (form <= MAX_LENGTH) {
            for (int i = 0; i < form; i++)
                builder.append((char) (((value >>> (58 - 6 * i)) & 0x3F) + 0x20));
        } else if (form == 0xF && ((value >>> 4) & 0xF) <= MAX_MIXED_CASE_LENGTH) {
            int length = (int) ((value >>> 4) & 0xF);
            for (int i = 0; i < length; i++)
                builder.append((char) ((value >>> (57 - 7 * i)) & 0x7F));
        } else {
            throw new IllegalArgumentException("Not an alphanumeric value: " + value);
        }
        return builder;
    }

    /** Throws IllegalArgumentException with the message when the value is null (Long.MIN_VALUE) or the empty text. */
    public static void verifyNotEmpty(long value, String message) {
        if (value == Long.MIN_VALUE || value == 0)
            throw new IllegalArgumentException(message);
    }
}
