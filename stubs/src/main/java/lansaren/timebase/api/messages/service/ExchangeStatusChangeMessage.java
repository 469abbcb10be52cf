// Stand-in for the tick database's service messages: an exchange's trading state changed for a symbol (not a market message: books ignore it).
package lansaren.timebase.api.messages.service;

import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.qsrv.hf.pub.InstrumentMessage;
import lansaren.qsrv.hf.pub.RecordInfo;

public class ExchangeStatusChangeMessage extends InstrumentMessage {
    private ExchangeStatus status;
    private long exchangeId = Long.MIN_VALUE;

    public ExchangeStatus getStatus() {
        return status;
    }

    public void setStatus(ExchangeStatus status) {
        this.status = status;
    }

    /** Alphanumeric id of the exchange; Long.MIN_VALUE when unset. */
    public long getExchangeId() {
        return exchangeId;
    }

    public void setExchangeId(long exchangeId) {
        this.exchangeId = exchangeId;
    }

    @Override
    public ExchangeStatusChangeMessage clone() {
        return (ExchangeStatusChangeMessage) super.clone();
    }

    @Override
    public ExchangeStatusChangeMessage copyFrom(RecordInfo template) {
        super.copyFrom(template);
        if (template instanceof ExchangeStatusChangeMessage t) {
            status = t.status;
            exchangeId = t.exchangeId;
        }
        return this;
    }

    @Override
    public ExchangeStatusChangeMessage nullify() {
        super.nullify();
        status = null;
        exchangeId = Long.MIN_VALUE;
        return this;
    }

    @Override
    protected void appendFields(StringBuilder str) {
        super.appendFields(str);
        append(str, "status", status);
        append(str, "exchangeId", AlphanumericCodec.decode(exchangeId));
    }
}
