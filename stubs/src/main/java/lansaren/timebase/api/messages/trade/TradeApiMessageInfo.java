// Stand-in for the tick database's trade model: the read-only view of the common part of requests and events.
package lansaren.timebase.api.messages.trade;

import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.qsrv.hf.pub.InstrumentMessageInfo;
import lansaren.util.collections.generated.ObjectArrayList;

/** Unset values: Long.MIN_VALUE (longs, alphanumerics, times), Decimal64Utils.NULL (decimals), Integer.MIN_VALUE, null. */
public interface TradeApiMessageInfo extends InstrumentMessageInfo {
    @Alphanumeric long getSourceId();

    @Alphanumeric long getDestinationId();

    long getSequence();

    ObjectArrayList<CustomAttribute> getAttributes();
}
