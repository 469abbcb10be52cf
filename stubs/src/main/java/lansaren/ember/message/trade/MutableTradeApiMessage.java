// Stand-in for the execution server's trade message API: the common mutable part of requests and events.
package lansaren.ember.message.trade;

import lansaren.ember.message.smd.InstrumentType;
import lansaren.util.collections.generated.ObjectList;

/**
 * Unset values: Long.MIN_VALUE for longs and alphanumerics (epoch-ms timestamps too), null for objects.
 * toString lists the set fields: ids, source, destination, symbol, type, the rest, timestamp, sequence, attributes.
 */
public abstract class MutableTradeApiMessage implements TradeApiMessage {
    private long sequence = Long.MIN_VALUE;
    private long sourceId = Long.MIN_VALUE;
    private long destinationId = Long.MIN_VALUE;
    private long timestamp = Long.MIN_VALUE;
    private String symbol;
    private InstrumentType instrumentType;
    private ObjectList<CustomAttribute> attributes;

    @Override
    public long getSequence() {
        return sequence;
    }

    public void setSequence(long sequence) {
        this.sequence = sequence;
    }

    @Override
    public long getSourceId() {
        return sourceId;
    }

    public void setSourceId(long sourceId) {
        this.sourceId = sourceId;
    }

    @Override
    public long getDestinationId() {
        return destinationId;
    }

    @Override
    public boolean hasDestinationId() {
        return destinationId != Long.MIN_VALUE;
    }

    public void setDestinationId(long destinationId) {
        this.destinationId = destinationId;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public boolean hasTimestamp() {
        return timestamp != Long.MIN_VALUE;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public CharSequence getSymbol() {
        return symbol;
    }

    @Override
    public boolean hasSymbol() {
        return symbol != null;
    }

    public void setSymbol(CharSequence symbol) {
        this.symbol = symbol == null ? null : symbol.toString();
    }

    @Override
    public InstrumentType getInstrumentType() {
        return instrumentType;
    }

    @Override
    public boolean hasInstrumentType() {
        return instrumentType != null;
    }

    public void setInstrumentType(InstrumentType instrumentType) {
        this.instrumentType = instrumentType;
    }

    @Override
    public ObjectList<CustomAttribute> getAttributes() {
        return attributes;
    }

    @Override
    public boolean hasAttributes() {
        return attributes != null;
    }

    public void setAttributes(ObjectList<CustomAttribute> attributes) {
        this.attributes = attributes;
    }

    protected void copyFrom(TradeApiMessage source) {
        sequence = source.getSequence();
        sourceId = source.getSourceId();
        destinationId = source.getDestinationId();
        timestamp = source.getTimestamp();
        setSymbol(source.getSymbol());
        instrumentType = source.getInstrumentType();
        attributes = source.getAttributes();
    }

    /** Clears every field. */
    public void reuse() {
        sequence = sourceId = destinationId = timestamp = Long.MIN_VALUE;
        symbol = null;
        instrumentType = null;
        attributes = null;
    }

    protected void appendIds(StringBuilder sb) {
    }

    protected void appendFields(StringBuilder sb) {
    }

    @Override
    public String toString() {
        StringBuilder sb = MessageText.begin(this);
        appendIds(sb);
        MessageText.alphanumeric(sb, "sourceId", sourceId);
        MessageText.alphanumeric(sb, "destinationId", destinationId);
        MessageText.text(sb, "symbol", symbol);
        MessageText.text(sb, "instrumentType", instrumentType);
        appendFields(sb);
        MessageText.time(sb, "timestamp", timestamp);
        MessageText.number(sb, "sequence", sequence);
        MessageText.list(sb, "attributes", attributes);
        return sb.append('}').toString();
    }
}
