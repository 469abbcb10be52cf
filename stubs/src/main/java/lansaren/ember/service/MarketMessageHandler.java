// Stand-in for the execution server's service API: receives market messages.
package lansaren.ember.service;

import lansaren.qsrv.hf.pub.InstrumentMessage;

@FunctionalInterface
public interface MarketMessageHandler {
    void onMarketMessage(InstrumentMessage message);
}
