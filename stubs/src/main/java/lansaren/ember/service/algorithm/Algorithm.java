// Stand-in for the execution server's algorithm API: the callbacks the server makes on an algorithm.
package lansaren.ember.service.algorithm;

import lansaren.anvil.message.NodeStatusEvent;
import lansaren.anvil.message.ShutdownRequest;
import lansaren.ember.message.risk.KillSwitchEvent;
import lansaren.ember.message.smd.BondUpdate;
import lansaren.ember.message.smd.CfdUpdate;
import lansaren.ember.message.smd.CurrencyUpdate;
import lansaren.ember.message.smd.CustomInstrumentUpdate;
import lansaren.ember.message.smd.EquityUpdate;
import lansaren.ember.message.smd.EtfUpdate;
import lansaren.ember.message.smd.FutureUpdate;
import lansaren.ember.message.smd.IndexUpdate;
import lansaren.ember.message.smd.OptionUpdate;
import lansaren.ember.message.smd.SyntheticUpdate;
import lansaren.ember.message.trade.oms.BinaryMessage;
import lansaren.ember.service.OrderMessageHandler;
import lansaren.ember.service.SessionEventHandler;
import lansaren.qsrv.hf.pub.InstrumentMessage;

/**
 * Requests come from clients or other services; order events answer the requests the algorithm sent;
 * instrument updates carry security metadata; market messages come from the subscribed streams.
 */
public interface Algorithm extends OrderMessageHandler, SessionEventHandler {
    void open();

    void close();

    void onNodeStatusEvent(NodeStatusEvent event);

    void onShutdownRequest(ShutdownRequest request);

    void onBinaryMessage(BinaryMessage message);

    void onKillSwitchEvent(KillSwitchEvent event);

    void onBondUpdate(BondUpdate update);

    void onCfdUpdate(CfdUpdate update);

    void onCurrencyUpdate(CurrencyUpdate update);

    void onCustomInstrumentUpdate(CustomInstrumentUpdate update);

    void onEquityUpdate(EquityUpdate update);

    void onEtfUpdate(EtfUpdate update);

    void onFutureUpdate(FutureUpdate update);

    void onIndexUpdate(IndexUpdate update);

    void onOptionUpdate(OptionUpdate update);

    void onSyntheticUpdate(SyntheticUpdate update);

    void onMarketMessage(InstrumentMessage message);
}
