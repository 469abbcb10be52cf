// Stand-in for the tick database's trade model: the writable view of a request.
package lansaren.timebase.api.messages.trade;

import lansaren.qsrv.hf.pub.InstrumentType;

public interface TradeApiRequestInterface extends TradeApiMessageInfo {
    void setInstrumentType(InstrumentType instrumentType);
}
