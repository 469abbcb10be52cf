// Stand-in for the tick database's trade model: the common part of requests and events (the server's timestamp is the message's).
package lansaren.timebase.api.messages.trade;

import com.epam.deltix.dfp.Decimal64Utils;
import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.qsrv.hf.pub.InstrumentMessage;
import lansaren.util.collections.generated.ObjectArrayList;

import java.time.Instant;

/**
 * Holds the source and destination ids, the sequence and the custom attributes shared by trade
 * requests and events; appendFields decodes both ids with AlphanumericCodec and, like the decimal
 * and time helpers, turns an unset value into null.
 */
public abstract class TradeApiMessage extends InstrumentMessage implements TradeApiMessageInfo {
    private long sourceId = Long.MIN_VALUE;
    private long destinationId = Long.MIN_VALUE;
    private long sequence = Long.MIN_VALUE;
    private ObjectArrayList<CustomAttribute> attributes;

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

    public void setDestinationId(long destinationId) {
        this.destinationId = destinationId;
    }

    @Override
    public long getSequence() {
        return sequence;
    }

    public void setSequence(long sequence) {
        this.sequence = sequence;
    }

    @Override
    public ObjectArrayList<CustomAttribute> getAttributes() {
        return attributes;
    }

    public void setAttributes(ObjectArrayList<CustomAttribute> attributes) {
        this.attributes = attributes;
    }

    @Override
    protected void appendFields(StringBuilder str) {
        super.appendFields(str);
        append(str, "sourceId", AlphanumericCodec.decode(sourceId));
        append(str, "destinationId", AlphanumericCodec.decode(destinationId));
        append(str, "sequence", sequence == Long.MIN_VALUE ? null : sequence);
        append(str, "attributes", attributes);
    }

    static String decimal(long value) {
        return Decimal64Utils.isNull(value) ? null : Decimal64Utils.toString(value);
    }

    static Instant time(long value) {
        return value == Long.MIN_VALUE ? null : Instant.ofEpochMilli(value);
    }
}
