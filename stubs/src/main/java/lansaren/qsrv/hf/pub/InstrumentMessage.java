// Stand-in for the tick database's message API: the base of every message about one instrument.
package lansaren.qsrv.hf.pub;

import java.time.Instant;
import java.util.Objects;

public class InstrumentMessage implements InstrumentMessageInfo, RecordInterface {
    private String symbol;
    private InstrumentType instrumentType;
    private long timeStampMs = Long.MIN_VALUE;
    private long nanoTime = Long.MIN_VALUE;

    @Override
    public CharSequence getSymbol() {
        return symbol;
    }

    public void setSymbol(CharSequence symbol) {
        this.symbol = symbol == null ? null : symbol.toString();
    }

    public boolean hasSymbol() {
        return symbol != null;
    }

    @Override
    public InstrumentType getInstrumentType() {
        return instrumentType;
    }

    public void setInstrumentType(InstrumentType instrumentType) {
        this.instrumentType = instrumentType;
    }

    @Override
    public boolean hasInstrumentType() {
        return instrumentType != null;
    }

    @Override
    public long getTimeStampMs() {
        return timeStampMs;
    }

    public void setTimeStampMs(long timeStampMs) {
        this.timeStampMs = timeStampMs;
    }

    @Override
    public boolean hasTimeStampMs() {
        return timeStampMs != Long.MIN_VALUE;
    }

    /** Nanoseconds within the millisecond of the timestamp; Long.MIN_VALUE when unset. */
    @Override
    public long getNanoTime() {
        return nanoTime;
    }

    public String getTimeString() {
        return hasTimeStampMs() ? formatNanos(timeStampMs, (int) nanoTime) : null;
    }

    /** ISO instant of a millisecond timestamp plus the nanoseconds within that millisecond (ignored when out of range). */
    protected static String formatNanos(long timeStampMs, int nanos) {
        Instant time = Instant.ofEpochMilli(timeStampMs);
        return (nanos > 0 && nanos < 1_000_000 ? time.plusNanos(nanos) : time).toString();
    }

    protected InstrumentMessage createInstance() {
        try {
            var constructor = getClass().getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No public no-arg constructor in " + getClass().getName(), e);
        }
    }

    @Override
    public InstrumentMessage copyFrom(RecordInfo template) {
        if (template instanceof InstrumentMessageInfo t) {
            setSymbol(t.getSymbol());
            instrumentType = t.getInstrumentType();
            timeStampMs = t.getTimeStampMs();
            nanoTime = t.getNanoTime();
        }
        return this;
    }

    @Override
    public InstrumentMessage nullify() {
        symbol = null;
        instrumentType = null;
        timeStampMs = Long.MIN_VALUE;
        nanoTime = Long.MIN_VALUE;
        return this;
    }

    @Override
    public InstrumentMessage reset() {
        return nullify();
    }

    @Override
    public InstrumentMessage clone() {
        return createInstance().copyFrom(this);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof InstrumentMessage other && other.getClass() == getClass() && Objects.equals(symbol, other.symbol)
                && instrumentType == other.instrumentType && timeStampMs == other.timeStampMs && nanoTime == other.nanoTime;
    }

    @Override
    public int hashCode() {
        return Objects.hash(symbol, instrumentType, timeStampMs, nanoTime);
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

    /** Appends {@code name=value, } for each field that is set; subclasses add theirs after calling super. */
    protected void appendFields(StringBuilder str) {
        append(str, "symbol", symbol);
        append(str, "instrumentType", instrumentType);
        if (hasTimeStampMs())
            append(str, "timestamp", getTimeString());
    }

    protected static void append(StringBuilder str, String name, Object value) {
        if (value != null)
            str.append(name).append('=').append(value).append(", ");
    }
}
