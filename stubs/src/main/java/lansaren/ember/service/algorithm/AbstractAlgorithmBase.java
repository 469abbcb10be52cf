// Stand-in for the execution server's algorithm API: identity, clock, timer, leader state and instrument data.
package lansaren.ember.service.algorithm;

import lansaren.anvil.message.NodeStatus;
import lansaren.anvil.message.NodeStatusEvent;
import lansaren.anvil.message.ShutdownRequest;
import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.clock.EpochClock;
import lansaren.anvil.util.timer.Timer;
import lansaren.ember.message.risk.KillSwitchEvent;
import lansaren.ember.message.smd.BondUpdate;
import lansaren.ember.message.smd.CfdUpdate;
import lansaren.ember.message.smd.CurrencyUpdate;
import lansaren.ember.message.smd.CustomInstrumentUpdate;
import lansaren.ember.message.smd.EquityUpdate;
import lansaren.ember.message.smd.EtfUpdate;
import lansaren.ember.message.smd.FutureUpdate;
import lansaren.ember.message.smd.IndexUpdate;
import lansaren.ember.message.smd.InstrumentType;
import lansaren.ember.message.smd.InstrumentUpdate;
import lansaren.ember.message.smd.OptionUpdate;
import lansaren.ember.message.smd.SyntheticUpdate;
import lansaren.ember.message.trade.*;
import lansaren.ember.message.trade.oms.BinaryMessage;
import lansaren.ember.service.OrderMessageHandler;
import lansaren.ember.service.algorithm.md.InstrumentData;
import lansaren.ember.service.algorithm.md.InstrumentDataFactory;
import lansaren.ember.service.algorithm.md.MarketDataProcessor;
import lansaren.ember.service.data.InstrumentInfo;
import lansaren.ember.service.op.SecurityMetadataProvider;
import lansaren.gflog.Log;
import lansaren.qsrv.hf.pub.InstrumentMessage;

import java.util.HashMap;
import java.util.Map;

/**
 * Every callback is a no-op here. Instrument updates are kept as security metadata, make instrument data for their
 * symbol (through createInstrumentDataFactory) and pass it the update; market messages go to the instrument data.
 */
public abstract class AbstractAlgorithmBase<I extends InstrumentData> implements Algorithm {
    protected final AlgorithmContext context;
    protected final Log LOGGER;
    @Alphanumeric
    protected final long id;
    protected final String name;
    protected final MarketDataProcessor<I> marketDataProcessor;
    private final Map<String, InstrumentInfo> securityMetadata = new HashMap<>();
    private boolean leader;

    protected AbstractAlgorithmBase(AlgorithmContext context) {
        this.context = context;
        this.LOGGER = context.getLogger();
        this.id = context.getId();
        this.name = context.getName();
        this.marketDataProcessor = createMarketDataProcessor(context.getMarketSubscription());
    }

    protected abstract InstrumentDataFactory<I> createInstrumentDataFactory();

    /** May return null: the algorithm then keeps no instrument data. */
    protected MarketDataProcessor<I> createMarketDataProcessor(MarketSubscription subscription) {
        InstrumentDataFactory<I> factory = createInstrumentDataFactory();
        return factory == null ? null : new MarketDataProcessor<>(factory);
    }

    @Alphanumeric
    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public EpochClock getClock() {
        return context.getClock();
    }

    public long currentTime() {
        return context.getClock().time();
    }

    public Timer getTimer() {
        return context.getTimer();
    }

    public OrderMessageHandler getOMS() {
        return context.getOMS();
    }

    public boolean isLeader() {
        return leader;
    }

    public I get(CharSequence symbol) {
        return marketDataProcessor == null ? null : marketDataProcessor.get(symbol);
    }

    public I getOrCreate(CharSequence symbol, InstrumentType instrumentType) {
        return marketDataProcessor == null ? null : marketDataProcessor.getOrCreate(symbol, instrumentType);
    }

    public I getOrCreate(InstrumentInfo instrument) {
        return getOrCreate(instrument.getSymbol(), instrument.getInstrumentType());
    }

    /** The latest update of each instrument this algorithm received, by symbol. */
    public SecurityMetadataProvider getSecurityMetadata() {
        return symbol -> securityMetadata.get(symbol.toString());
    }

    @Override
    public void open() {
    }

    @Override
    public void close() {
    }

    /** Called by the server at the start of each work cycle; returns the work done. */
    public int doFirst(int workDone) {
        return workDone;
    }

    /** Called by the server at the end of each work cycle; returns the work done. */
    public int doLast(int workDone) {
        return workDone;
    }

    @Override
    public void onNodeStatusEvent(NodeStatusEvent event) {
        leader = event.getNodeStatus() == NodeStatus.LEADER;
    }

    @Override
    public void onMarketMessage(InstrumentMessage message) {
        if (marketDataProcessor != null)
            marketDataProcessor.onMarketMessage(message);
    }

    private void onInstrumentUpdate(InstrumentUpdate update) {
        securityMetadata.computeIfAbsent(update.getSymbol().toString(), symbol -> new InstrumentInfo(update)).setInstrument(update);
        I instrument = getOrCreate(update.getSymbol(), update.getInstrumentType());
        if (instrument != null)
            instrument.onInstrumentUpdate(update);
    }

    @Override
    public void onBondUpdate(BondUpdate update) {
        onInstrumentUpdate(update);
    }

    @Override
    public void onCfdUpdate(CfdUpdate update) {
        onInstrumentUpdate(update);
    }

    @Override
    public void onCurrencyUpdate(CurrencyUpdate update) {
        onInstrumentUpdate(update);
    }

    @Override
    public void onCustomInstrumentUpdate(CustomInstrumentUpdate update) {
        onInstrumentUpdate(update);
    }

    @Override
    public void onEquityUpdate(EquityUpdate update) {
        onInstrumentUpdate(update);
    }

    @Override
    public void onEtfUpdate(EtfUpdate update) {
        onInstrumentUpdate(update);
    }

    @Override
    public void onFutureUpdate(FutureUpdate update) {
        onInstrumentUpdate(update);
    }

    @Override
    public void onIndexUpdate(IndexUpdate update) {
        onInstrumentUpdate(update);
    }

    @Override
    public void onOptionUpdate(OptionUpdate update) {
        onInstrumentUpdate(update);
    }

    @Override
    public void onSyntheticUpdate(SyntheticUpdate update) {
        onInstrumentUpdate(update);
    }

    @Override
    public void onShutdownRequest(ShutdownRequest request) {
    }

    @Override
    public void onBinaryMessage(BinaryMessage message) {
    }

    @Override
    public void onKillSwitchEvent(KillSwitchEvent event) {
    }

    @Override
    public void onSessionStatusEvent(SessionStatusEvent event) {
    }

    @Override
    public void onNewOrderRequest(OrderNewRequest request) {
    }

    @Override
    public void onReplaceOrderRequest(OrderReplaceRequest request) {
    }

    @Override
    public void onCancelOrderRequest(OrderCancelRequest request) {
    }

    @Override
    public void onOrderStatusRequest(OrderStatusRequest request) {
    }

    @Override
    public void onOrderPendingNewEvent(OrderPendingNewEvent event) {
    }

    @Override
    public void onOrderNewEvent(OrderNewEvent event) {
    }

    @Override
    public void onOrderRejectEvent(OrderRejectEvent event) {
    }

    @Override
    public void onOrderPendingCancelEvent(OrderPendingCancelEvent event) {
    }

    @Override
    public void onOrderCancelEvent(OrderCancelEvent event) {
    }

    @Override
    public void onOrderCancelRejectEvent(OrderCancelRejectEvent event) {
    }

    @Override
    public void onOrderPendingReplaceEvent(OrderPendingReplaceEvent event) {
    }

    @Override
    public void onOrderReplaceEvent(OrderReplaceEvent event) {
    }

    @Override
    public void onOrderReplaceRejectEvent(OrderReplaceRejectEvent event) {
    }

    @Override
    public void onOrderTradeReportEvent(OrderTradeReportEvent event) {
    }

    @Override
    public void onOrderTradeCancelEvent(OrderTradeCancelEvent event) {
    }

    @Override
    public void onOrderTradeCorrectEvent(OrderTradeCorrectEvent event) {
    }

    @Override
    public void onOrderStatusEvent(OrderStatusEvent event) {
    }

    @Override
    public void onOrderRestateEvent(OrderRestateEvent event) {
    }
}
