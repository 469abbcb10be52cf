// Stand-in for the tick database's market data model: the read-only view of a market data message.
package lansaren.timebase.api.messages;

import lansaren.qsrv.hf.pub.InstrumentMessageInfo;

public interface MarketMessageInfo extends InstrumentMessageInfo {
    /** Alphanumeric id of the feed that sent the message; Long.MIN_VALUE when unset. */
    long getSourceId();
}
