// Stand-in for the tick database's trade model: the writable view of an order event.
package lansaren.timebase.api.messages.trade;

import lansaren.qsrv.hf.pub.InstrumentType;

public interface OrderEventInterface extends OrderEventInfo {
    void setInstrumentType(InstrumentType instrumentType);

    void setOrderId(CharSequence orderId);

    void setSourceId(long sourceId);

    void setDestinationId(long destinationId);

    void setSequence(long sequence);

    void setCorrelationOrderId(CharSequence correlationOrderId);
}
