// Stand-in for the tick database's universal market data format: the base of package entries.
package lansaren.timebase.api.messages.universal;

import com.epam.deltix.dfp.Decimal64Utils;
import lansaren.anvil.util.codec.AlphanumericCodec;

public abstract class BaseEntry implements BaseEntryInfo, Cloneable, java.io.Serializable {
    private long exchangeId = Long.MIN_VALUE;

    @Override
    public long getExchangeId() {
        return exchangeId;
    }

    public void setExchangeId(long exchangeId) {
        this.exchangeId = exchangeId;
    }

    @Override
    public boolean hasExchangeId() {
        return exchangeId != Long.MIN_VALUE;
    }

    /** A copy whose text fields are Strings of their own (text buffers are not shared). */
    @Override
    public BaseEntry clone() {
        try {
            BaseEntry copy = (BaseEntry) super.clone();
            copy.detachTexts();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /** Replaces text buffers with Strings. */
    protected void detachTexts() {
    }

    /** Serialized as a copy, so text buffers that are not serializable never reach the stream. */
    protected Object writeReplace() {
        return clone();
    }

    protected static String text(CharSequence value) {
        return value == null ? null : value.toString();
    }

    /** {@code TypeName{field=value, ...}} with the fields that are set. */
    @Override
    public String toString() {
        StringBuilder str = new StringBuilder(getClass().getSimpleName()).append('{');
        appendFields(str);
        if (str.charAt(str.length() - 1) == ' ')
            str.setLength(str.length() - 2);
        return str.append('}').toString();
    }

    protected void appendFields(StringBuilder str) {
        append(str, "exchangeId", AlphanumericCodec.decode(exchangeId));
    }

    protected static void append(StringBuilder str, String name, Object value) {
        if (value != null)
            str.append(name).append('=').append(value).append(", ");
    }

    protected static void appendDecimal(StringBuilder str, String name, long value) {
        if (!Decimal64Utils.isNull(value))
            append(str, name, Decimal64Utils.toString(value));
    }
}
