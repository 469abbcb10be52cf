// Stand-in for the execution server's trade message API: shared field formatting for the messages' toString.
package lansaren.ember.message.trade;

import com.epam.deltix.dfp.Decimal64Utils;
import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.util.collections.generated.ObjectList;

import java.time.Instant;

/** Appends "name=value" (after ", " unless first) for fields that are set. */
public final class MessageText {

    private MessageText() {
    }

    /** "Mutable" is dropped from the class name: MutableOrderNewRequest prints as OrderNewRequest. */
    public static StringBuilder begin(Object message) {
        String name = message.getClass().getSimpleName();
        return new StringBuilder(name.startsWith("Mutable") ? name.substring(7) : name).append('{');
    }

    private static StringBuilder next(StringBuilder sb, String name) {
        if (sb.charAt(sb.length() - 1) != '{')
            sb.append(", ");
        return sb.append(name).append('=');
    }

    public static void text(StringBuilder sb, String name, Object value) {
        if (value != null)
            next(sb, name).append(value);
    }

    public static void number(StringBuilder sb, String name, long value) {
        if (value != Long.MIN_VALUE)
            next(sb, name).append(value);
    }

    public static void number(StringBuilder sb, String name, int value) {
        if (value != Integer.MIN_VALUE)
            next(sb, name).append(value);
    }

    public static void alphanumeric(StringBuilder sb, String name, long value) {
        if (value != Long.MIN_VALUE)
            next(sb, name).append(AlphanumericCodec.decode(value));
    }

    public static void decimal(StringBuilder sb, String name, long value) {
        if (value != Decimal64Utils.NULL)
            next(sb, name).append(Decimal64Utils.toString(value));
    }

    public static void time(StringBuilder sb, String name, long value) {
        if (value != Long.MIN_VALUE)
            next(sb, name).append(Instant.ofEpochMilli(value));
    }

    /** Elements print through their toString, e.g. attributes as [6002=60000, 7002=A]. */
    public static void list(StringBuilder sb, String name, ObjectList<?> list) {
        if (list == null)
            return;
        next(sb, name).append('[');
        for (int i = 0; i < list.size(); i++)
            sb.append(i > 0 ? ", " : "").append(list.get(i));
        sb.append(']');
    }
}
