// Stand-in for the tick database's service messages: a feed connected or disconnected; a market message, so order books see it.
package lansaren.timebase.api.messages.service;

import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.qsrv.hf.pub.RecordInfo;
import lansaren.timebase.api.messages.MarketMessage;

public class ConnectionStatusChangeMessage extends MarketMessage {
    private ConnectionStatus status;
    private long exchangeId = Long.MIN_VALUE;

    public ConnectionStatus getStatus() {
        return status;
    }

    public void setStatus(ConnectionStatus status) {
        this.status = status;
    }

    /** Alphanumeric id of the exchange whose feed changed; Long.MIN_VALUE (unset) means all of the symbol's exchanges. */
    public long getExchangeId() {
        return exchangeId;
    }

    public void setExchangeId(long exchangeId) {
        this.exchangeId = exchangeId;
    }

    @Override
    public ConnectionStatusChangeMessage copyFrom(RecordInfo template) {
        super.copyFrom(template);
        if (template instanceof ConnectionStatusChangeMessage t) {
            status = t.status;
            exchangeId = t.exchangeId;
        }
        return this;
    }

    @Override
    public ConnectionStatusChangeMessage nullify() {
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
