/*
 * Keeps the per-instrument state that synthetic currency-pair orders read: a full order book built
 * from market messages, leg settings parsed from the instrument's custom attributes, and a list of
 * the orders attached to this instrument. The constructor creates the order list, parses the
 * attributes of the current instrument update and starts the book waiting for a snapshot. Each
 * leg-setting getter first re-parses the attributes if the metadata now holds a different update
 * object. onMarketMessage feeds the book and, when the best ask or bid price differs from the last
 * one seen, passes every attached order and this object to the callback. attach and detach add and
 * remove orders, and the order itself keeps the list node id between the two calls.
 */
package lansaren.ember.algorithm.pack.synthetic;

import lansaren.anvil.util.CharSequenceUtil;
import lansaren.dfp.Decimal;
import lansaren.dfp.Decimal64Utils;
import lansaren.ember.message.smd.InstrumentAttribute;
import lansaren.ember.message.smd.InstrumentUpdate;
import lansaren.ember.service.algorithm.md.InstrumentData;
import lansaren.ember.service.algorithm.util.LogProcessorAdapter;
import lansaren.ember.service.data.InstrumentInfo;
import lansaren.qsrv.hf.pub.InstrumentMessage;
import lansaren.quoteflow.orderbook.FullOrderBook;
import lansaren.quoteflow.orderbook.OrderBookWaitingSnapshotMode;
import lansaren.quoteflow.orderbook.interfaces.DisconnectBehaviour;
import lansaren.quoteflow.orderbook.interfaces.FullBook;
import lansaren.quoteflow.orderbook.interfaces.OrderBookLevel;
import lansaren.timebase.api.messages.MarketMessageInfo;
import lansaren.util.collections.generated.ObjectList;

import java.util.function.BiConsumer;

import rtmath.containers.ListFactory;
import rtmath.containers.interfaces.LogProcessor;

public class CurrencyPairInstrumentData implements InstrumentData {
    private static final LogProcessor LOG_PROCESSOR = new LogProcessorAdapter();

    private final InstrumentInfo metadata;
    /**
     * Shared list storage; this instance owns only the list identified by activeOrderListId.
     */
    private final ListFactory<SyntheticCurrencyPairOrder> activeOrderListFactory;
    private final int activeOrderListId;
    /**
     * Called once per attached order, with this object, each time the best prices change.
     */
    private final BiConsumer<SyntheticCurrencyPairOrder, CurrencyPairInstrumentData> onMarketData;

    private final FullOrderBook orderBook;

    /**
     * The update object the fields below were last parsed from, compared by reference in
     * checkForUpdates.
     */
    private InstrumentUpdate instrumentUpdate;
    private CharSequence baseSymbol;
    private boolean baseInverse;
    private CharSequence baseExchange;
    private CharSequence termSymbol;
    private boolean termInverse;
    private CharSequence termExchange;
    @Decimal
    private long baseAskPoints;
    @Decimal
    private long baseBidPoints;
    @Decimal
    private long termAskPoints;
    @Decimal
    private long termBidPoints;
    @Decimal
    private long minimumQuantity;
    @Decimal
    private long quantityIncrement;

    /**
     * Both start as NaN, so the first message that leaves a non-empty best level counts as a price
     * change.
     */
    private long lastAskPrice = Decimal64Utils.NaN;
    private long lastBidPrice = Decimal64Utils.NaN;

    public CurrencyPairInstrumentData(
        final InstrumentInfo metadata,
        final ListFactory<SyntheticCurrencyPairOrder> activeOrderListFactory,
        final BiConsumer<SyntheticCurrencyPairOrder, CurrencyPairInstrumentData> onMarketData)
    {
        this.metadata = metadata;
        this.activeOrderListFactory = activeOrderListFactory;
        this.onMarketData = onMarketData;

        this.activeOrderListId = activeOrderListFactory.createList();
        // Parsing happens before the book exists, but it touches only the attribute fields, so the
        // order is harmless.
        this.instrumentUpdate = processCustomAttributes(metadata.getInstrument());
        this.orderBook = new FullOrderBook(metadata.getSymbol(), OrderBookWaitingSnapshotMode.WAITING_FOR_SNAPSHOT);
        this.orderBook.setDisconnectBehaviour(DisconnectBehaviour.CLEAR_EXCHANGE);
    }

    /**
     * Symbols, exchanges, inverse flags, points and quantity limits go back to their defaults first,
     * so keys missing from a new update do not keep older values.
     */
    private InstrumentUpdate processCustomAttributes(final InstrumentUpdate instrument) {
        baseSymbol = null;
        termSymbol = null;
        baseExchange = null;
        termExchange = null;

        baseInverse = false;
        termInverse = false;

        baseAskPoints = Decimal64Utils.ZERO;
        baseBidPoints = Decimal64Utils.ZERO;
        termAskPoints = Decimal64Utils.ZERO;
        termBidPoints = Decimal64Utils.ZERO;

        minimumQuantity = Decimal64Utils.ONE;
        quantityIncrement = Decimal64Utils.ONE;

        // With no attribute list, all fields keep the defaults set above.
        final ObjectList<InstrumentAttribute> attributes = instrument.getAttributes();
        if (attributes != null) {
            for (int i = 0; i < attributes.size(); i++) {
                final InstrumentAttribute attribute = attributes.get(i);
                // Attributes missing either a key or a value are skipped, and keys that match none
                // of the branches are ignored; if a key appears twice, the later value wins.
                if (!attribute.hasKey() || !attribute.hasValue())
                    continue;

                if (CharSequenceUtil.equals("baseSymbol", attribute.getKey())) {
                    baseSymbol = attribute.getValue();
                } else if (CharSequenceUtil.equals("baseInverseFlag", attribute.getKey())) {
                    // Only the exact text "true" sets the flag; "TRUE" or "1" leave it false.
                    baseInverse = CharSequenceUtil.equals("true", attribute.getValue());
                } else if (CharSequenceUtil.equals("termSymbol", attribute.getKey())) {
                    termSymbol = attribute.getValue();
                } else if (CharSequenceUtil.equals("termInverseFlag", attribute.getKey())) {
                    termInverse = CharSequenceUtil.equals("true", attribute.getValue());
                } else if (CharSequenceUtil.equals("baseAskPoints", attribute.getKey())) {
                    // Point values that fail to parse fall back to zero, so a bad value adds no
                    // adjustment.
                    baseAskPoints = Decimal64Utils.tryParse(attribute.getValue(), Decimal64Utils.ZERO);
                } else if (CharSequenceUtil.equals("baseBidPoints", attribute.getKey())) {
                    baseBidPoints = Decimal64Utils.tryParse(attribute.getValue(), Decimal64Utils.ZERO);
                } else if (CharSequenceUtil.equals("termAskPoints", attribute.getKey())) {
                    termAskPoints = Decimal64Utils.tryParse(attribute.getValue(), Decimal64Utils.ZERO);
                } else if (CharSequenceUtil.equals("termBidPoints", attribute.getKey())) {
                    termBidPoints = Decimal64Utils.tryParse(attribute.getValue(), Decimal64Utils.ZERO);
                } else if (CharSequenceUtil.equals("BaseExchange", attribute.getKey())) {
                    baseExchange = attribute.getValue();
                } else if (CharSequenceUtil.equals("TermExchange", attribute.getKey())) {
                    termExchange = attribute.getValue();
                } else if (CharSequenceUtil.equals("minOrderSize", attribute.getKey())) {
                    // Unlike the points, a size or precision that fails to parse becomes NaN
                    // instead of keeping the default of one.
                    minimumQuantity = Decimal64Utils.tryParse(attribute.getValue(), Decimal64Utils.NaN);
                } else if (CharSequenceUtil.equals("orderSizePrecision", attribute.getKey())) {
                    quantityIncrement = Decimal64Utils.tryParse(attribute.getValue(), Decimal64Utils.NaN);
                }
            }
        }

        // The same instance is returned so the caller can store it as the reference that
        // checkForUpdates compares against.
        return instrument;
    }

    /**
     * Compares by reference: a new InstrumentUpdate object in the metadata triggers a re-parse,
     * but a change made in place to the already-parsed object does not.
     */
    private void checkForUpdates(){
        if(instrumentUpdate != metadata.getInstrument()) {
            instrumentUpdate = processCustomAttributes(metadata.getInstrument());
        }
    }

    public String getSymbol() {
        return metadata.getSymbol();
    }

    public InstrumentInfo getMetadata() {
        return metadata;
    }

    public FullBook getOrderBook() {
        return orderBook;
    }

    public void onMarketMessage(final InstrumentMessage message) {
        // Other message types are ignored and do not reach the book.
        if (message instanceof MarketMessageInfo) {
            orderBook.update((MarketMessageInfo)message);

            final OrderBookLevel ask = orderBook.getBestAskLevel();
            final OrderBookLevel bid = orderBook.getBestBidLevel();

            // An empty side is recorded as NaN, so a side emptying out or refilling also counts as
            // a change.
            final long askPrice = ask != null ? ask.getPrice() : Decimal64Utils.NaN;
            final long bidPrice = bid != null ? bid.getPrice() : Decimal64Utils.NaN;

            if (!Decimal64Utils.isEqual(lastAskPrice, askPrice) ||
                !Decimal64Utils.isEqual(lastBidPrice, bidPrice))
            {
                // Stored before the callbacks run, so a later message with the same prices does
                // not notify the orders again.
                lastAskPrice = askPrice;
                lastBidPrice = bidPrice;

                // Walks the linked list from its first node until getNext returns -1.
                for(int it = activeOrderListFactory.getFirst(activeOrderListId); it != -1; it = activeOrderListFactory.getNext(it)) {
                    onMarketData.accept(activeOrderListFactory.get(it), this);
                }
            }
        }
    }

    public CharSequence getBaseSymbol() {
        checkForUpdates();
        return baseSymbol;
    }

    public boolean isBaseInverse() {
        checkForUpdates();
        return baseInverse;
    }

    public CharSequence getBaseExchange() {
        checkForUpdates();
        return baseExchange;
    }

    public CharSequence getTermSymbol() {
        checkForUpdates();
        return termSymbol;
    }

    public boolean isTermInverse() {
        checkForUpdates();
        return termInverse;
    }

    public CharSequence getTermExchange() {
        checkForUpdates();
        return termExchange;
    }

    @Decimal
    public long getBaseAskPoints() {
        checkForUpdates();
        return baseAskPoints;
    }

    @Decimal
    public long getBaseBidPoints() {
        checkForUpdates();
        return baseBidPoints;
    }

    @Decimal
    public long getTermAskPoints() {
        checkForUpdates();
        return termAskPoints;
    }

    @Decimal
    public long getTermBidPoints() {
        checkForUpdates();
        return termBidPoints;
    }

    @Decimal
    public long getMinimumQuantity() {
        checkForUpdates();
        return minimumQuantity;
    }

    @Decimal
    public long getQuantityIncrement() {
        checkForUpdates();
        return quantityIncrement;
    }

    public void attach(SyntheticCurrencyPairOrder parent) {
        // addLast returns the node id, and the order keeps that id so detach can remove this exact
        // entry.
        parent.setActiveOrderListId(activeOrderListFactory.addLast(activeOrderListId, parent));
    }

    public void detach(SyntheticCurrencyPairOrder parent) {
        activeOrderListFactory.remove(activeOrderListId, parent.getActiveOrderListId());
    }
}
