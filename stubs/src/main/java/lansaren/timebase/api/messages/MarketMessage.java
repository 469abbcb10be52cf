// Stand-in for the tick database's market data model: the base of market data messages.
package lansaren.timebase.api.messages;

import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.qsrv.hf.pub.InstrumentMessage;
import lansaren.qsrv.hf.pub.RecordInfo;

public class MarketMessage extends InstrumentMessage implements MarketMessageInfo {
    private long sourceId = Long.MIN_VALUE;

    @Override
    public long getSourceId() {
        return sourceId;
    }

    public void setSourceId(long sourceId) {
        this.sourceId = sourceId;
    }

    @Override
    public MarketMessage copyFrom(RecordInfo template) {
        super.copyFrom(template);
        if (template instanceof MarketMessageInfo t)
            sourceId = t.getSourceId();
        return this;
    }

    @Override
    public MarketMessage nullify() {
        super.nullify();
        sourceId = Long.MIN_VALUE;
        return this;
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj) && obj instanceof MarketMessage other && sourceId == other.sourceId;
    }

    @Override
    public int hashCode() {
        return super.hashCode() * 31 + Long.hashCode(sourceId);
    }

    @Override
    protected void appendFields(StringBuilder str) {
        super.appendFields(str);
        append(str, "sourceId", AlphanumericCodec.decode(sourceId));
    }
}
