// Stand-in for the execution server's algorithm API: the callbacks the server makes on an algorithm.
package lansaren.ember.service.algorithm;

import lansaren.anvil.message.NodeStatusEvent;
import lansaren.anvil.message.ShutdownRequest;
import lansaren.ember.message.risk.KillSwitchEvent;
import lansaren.ember.message.trade.oms.BinaryMessage;
import lansaren.ember.service.InstrumentUpdateHandler;
import lansaren.ember.service.OrderMessageHandler;
import lansaren.ember.service.SessionEventHandler;
import lansaren.qsrv.hf.pub.InstrumentMessage;

/**
 * Requests come from clients or other services; order events answer the requests the algorithm sent;
 * instrument updates carry security metadata; market messages come from the subscribed streams.
 */
public interface Algorithm extends OrderMessageHandler, SessionEventHandler, InstrumentUpdateHandler {
    void open();

    void close();

    void onNodeStatusEvent(NodeStatusEvent event);

    void onShutdownRequest(ShutdownRequest request);

    void onBinaryMessage(BinaryMessage message);

    void onKillSwitchEvent(KillSwitchEvent event);

    void onMarketMessage(InstrumentMessage message);
}
