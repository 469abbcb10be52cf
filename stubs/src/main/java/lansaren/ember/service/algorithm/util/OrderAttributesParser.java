// Stand-in for the execution server's algorithm API: reads order custom attributes.
package lansaren.ember.service.algorithm.util;

import lansaren.ember.service.valid.InvalidOrderException;

public final class OrderAttributesParser {
    private OrderAttributesParser() {
    }

    /**
     * A duration in milliseconds: "1500" (ms), "1500ms", "90s", "5m", "2h", "1d", or ISO-8601 "PT1M30S".
     * Anything else throws InvalidOrderException naming the tag.
     */
    public static long parseDuration(int tag, CharSequence value) {
        String text = value == null ? "" : value.toString().trim();
        try {
            if (text.startsWith("P"))
                return java.time.Duration.parse(text).toMillis();
            int end = text.length();
            while (end > 0 && !Character.isDigit(text.charAt(end - 1)))
                end--;
            long amount = Long.parseLong(text.substring(0, end));
            switch (text.substring(end)) {
                case "": case "ms": return amount;
                case "s": return amount * 1000;
                case "m": return amount * 60_000;
                case "h": return amount * 3_600_000;
                case "d": return amount * 86_400_000;
                default: break;
            }
        } catch (RuntimeException e) {
            // falls through to the reject below
        }
        throw new InvalidOrderException("Invalid duration in tag " + tag + ": " + text);
    }
}
