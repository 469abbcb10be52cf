/*
 * Maps one inverse futures contract between the synthetic currency-pair view used by the algorithm
 * and the exchange contract. Outgoing order requests get the exchange symbol and type. Their
 * quantities are turned into contracts by multiplying by a price estimated from a local order
 * book. Incoming order events, trade reports and market data get the synthetic symbol back, with
 * contract sizes divided by price. Market data converted by convertMessage(PackageHeader, long)
 * also updates that book, so price estimates and best prices depend on market data having passed
 * through it first.
 */
package lansaren.ember.algorithm.pack.inverse;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.ember.message.smd.InstrumentType;
import lansaren.ember.message.trade.MutableOrderEntryRequest;
import lansaren.ember.message.trade.MutableOrderEvent;
import lansaren.ember.message.trade.MutableOrderRequest;
import lansaren.ember.message.trade.MutableOrderTradeReportEvent;
import lansaren.ember.message.trade.Side;
import lansaren.quoteflow.orderbook.FullOrderBook;
import lansaren.quoteflow.orderbook.interfaces.OrderBookLevel;
import lansaren.quoteflow.orderbook.interfaces.OrderBookQuote;
import lansaren.timebase.api.messages.QuoteSide;
import lansaren.timebase.api.messages.service.ConnectionStatusChangeMessage;
import lansaren.timebase.api.messages.universal.BaseEntryInfo;
import lansaren.timebase.api.messages.universal.L1EntryInfo;
import lansaren.timebase.api.messages.universal.L1EntryInterface;
import lansaren.timebase.api.messages.universal.L2EntryNewInfo;
import lansaren.timebase.api.messages.universal.L2EntryNewInterface;
import lansaren.timebase.api.messages.universal.L2EntryUpdateInfo;
import lansaren.timebase.api.messages.universal.L2EntryUpdateInterface;
import lansaren.timebase.api.messages.universal.L3EntryNewInfo;
import lansaren.timebase.api.messages.universal.L3EntryNewInterface;
import lansaren.timebase.api.messages.universal.L3EntryUpdateInfo;
import lansaren.timebase.api.messages.universal.L3EntryUpdateInterface;
import lansaren.timebase.api.messages.universal.PackageHeader;
import lansaren.timebase.api.messages.universal.TradeEntryInfo;
import lansaren.util.collections.generated.ObjectArrayList;

/*
 * A note on naming, to avoid confusion:
 * The exchange uses its own symbol for the inverse futures contract; it is the exchange symbol that
 * the algorithm subscribes to and sends orders for.
 * At the same time, the algorithm deals with synthetic symbols in form BBBQQQ (no separator),
 * where BBB is the base currency and QQQ is the quote currency.
 *
 * Thus, we refer to `synthetic` and `exchange` instrument concepts for algorithm and exchange sides,
 * respectively, nevertheless, these instruments belong to the same contract on the same exchange.
 */
public class InverseFuturesInstrument {
    /**
     * Rounding step used when converting contract amounts back to synthetic quantities.
     */
    @Decimal
    static final long PRECISION = Decimal64Utils.fromDouble(1e-8);
    /**
     * The synthetic side is reported as FX and the exchange side as FUTURE; each convert method
     * sets the matching one.
     */
    static final InstrumentType SYNTHETIC_TYPE = InstrumentType.FX;
    static final InstrumentType EXCHANGE_TYPE = InstrumentType.FUTURE;

    private final String syntheticSymbol;
    private final String exchangeSymbol;
    /**
     * Keyed by the synthetic symbol and fed only with already converted packages, so its sizes are
     * in synthetic units while prices are unchanged.
     */
    private final FullOrderBook orderBook;
    private final String description;
    /**
     * Codes are produced by AlphanumericCodec from the three-letter symbol strings kept alongside
     * them.
     */
    private final long baseCurrency;
    private final String baseCurrencySymbol;
    private final long quoteCurrency;
    private final String quoteCurrencySymbol;

    public InverseFuturesInstrument(String syntheticSymbol, String exchangeSymbol) {
        this.syntheticSymbol = syntheticSymbol;
        this.exchangeSymbol = exchangeSymbol;
        this.orderBook = new FullOrderBook(syntheticSymbol);
        this.description = "syntheticSymbol=" + syntheticSymbol + ", exchangeSymbol=" + exchangeSymbol;

        // TODO: set baseCurrencySymbol, baseCurrency, quoteCurrencySymbol and quoteCurrency correctly for any form of syntheticSymbol.

        if (this.syntheticSymbol.length() != 6)
            throw new IllegalArgumentException("Unexpected syntheticSymbol currency pair: " + syntheticSymbol);

        // Only six-character symbols reach this point. For example, EURUSD splits into EUR as base
        // and USD as quote.
        this.baseCurrencySymbol = this.syntheticSymbol.substring(0, 3);
        this.baseCurrency = AlphanumericCodec.encode(baseCurrencySymbol);

        this.quoteCurrencySymbol = this.syntheticSymbol.substring(3, 6);
        this.quoteCurrency = AlphanumericCodec.encode(quoteCurrencySymbol);
    }

    public String getSyntheticSymbol() {
        return syntheticSymbol;
    }

    public String getExchangeSymbol() {
        return exchangeSymbol;
    }

    public long getBaseCurrency() {
        return baseCurrency;
    }

    public long getQuoteCurrency() {
        return quoteCurrency;
    }

    public String getBaseCurrencySymbol() {
        return baseCurrencySymbol;
    }

    public String getQuoteCurrencySymbol() {
        return quoteCurrencySymbol;
    }

    @Override
    public String toString() {
        return description;
    }

    /**
     * For this request kind only symbol and instrument type change; no quantity is converted.
     */
    public void convertRequest(MutableOrderRequest request) {
        request.setSymbol(exchangeSymbol);
        request.setInstrumentType(EXCHANGE_TYPE);
    }

    /**
     * Quantities are converted only when a quantity is present; display and minimum quantities use
     * the same price as the main quantity. Example: a buy of 2 against asks 10000 x 1 and 10100 x
     * 5 estimates (10000 + 10100) / 2 = 10050. With a limit of 10020 the price becomes 10020, so
     * the quantity becomes 20040 contracts.
     */
    public void convertRequest(MutableOrderEntryRequest child) {
        if (child.hasQuantity()) {
            long quantity = child.getQuantity();
            long price = estimatePrice(child.getSide(), quantity); //TODO: use last price to optimize this?
            if (child.hasLimitPrice()) {
                // A buy cannot fill above its limit, nor a sell below it, so the book estimate is
                // capped by the limit on that side.
                price = child.getSide() == Side.BUY ? Decimal64Utils.min(child.getLimitPrice(), price) :
                        Decimal64Utils.max(child.getLimitPrice(), price);
            }
            // The result is rounded down to whole contracts. A quantity too small to make one
            // contract at this price becomes zero.
            child.setQuantity(toContracts(quantity, price));
            if (child.hasDisplayQuantity())
                child.setDisplayQuantity(toContracts(child.getDisplayQuantity(), price));
            if (child.hasMinQuantity())
                child.setMinQuantity(toContracts(child.getMinQuantity(), price));
        }
        child.setSymbol(exchangeSymbol);
        child.setInstrumentType(EXCHANGE_TYPE);
    }

    /**
     * Only symbol and type are rewritten here; quantities are left as they are.
     */
    public void convertEvent(MutableOrderEvent event) {
        event.setSymbol(syntheticSymbol);
        event.setInstrumentType(SYNTHETIC_TYPE);
    }

    /**
     * Trade price and trade quantity are both required, or IllegalArgumentException is thrown.
     * Every quantity present is divided by the trade price, so 20040 contracts traded at 10020
     * becomes 2.
     */
    public void convertEvent(MutableOrderTradeReportEvent parent) {
        if (!parent.hasTradePrice()) throw new IllegalArgumentException("Trade without trade price");
        if (!parent.hasTradeQuantity()) throw new IllegalArgumentException("Trade without trade quantity");

        long tradePrice = parent.getTradePrice();
        parent.setTradeQuantity(fromContracts(parent.getTradeQuantity(), tradePrice));
        // other order quantities are converted at the trade price as well
        if (parent.hasQuantity()) {
            parent.setQuantity(fromContracts(parent.getQuantity(), tradePrice));
        }
        if (parent.hasDisplayQuantity()) {
            parent.setDisplayQuantity(fromContracts(parent.getDisplayQuantity(), tradePrice));
        }
        if (parent.hasMinQuantity()) {
            parent.setMinQuantity(fromContracts(parent.getMinQuantity(), tradePrice));
        }
        if (parent.hasCumulativeQuantity()) {
            parent.setCumulativeQuantity(fromContracts(parent.getCumulativeQuantity(), tradePrice));
        }
        if (parent.hasRemainingQuantity()) {
            parent.setRemainingQuantity(fromContracts(parent.getRemainingQuantity(), tradePrice));
        }
        parent.setSymbol(syntheticSymbol);
        parent.setInstrumentType(SYNTHETIC_TYPE);
    }

    /**
     * Connection status messages need only the synthetic symbol and FX type; they carry no sizes
     * to convert.
     */
    public void convertMessage(ConnectionStatusChangeMessage message) {
        message.setSymbol(syntheticSymbol);
        message.setInstrumentType(lansaren.qsrv.hf.pub.InstrumentType.FX);

    }

    /**
     * Rewrites a market data package in place. L1, L2 and L3 entries get their size divided by
     * their own price and are stamped with the given exchange id; trade entries are left
     * unchanged. The rewritten package is then applied to the order book.
     */
    public void convertMessage(PackageHeader message, long exchangeId) {
        message.setSymbol(syntheticSymbol);
        message.setInstrumentType(lansaren.qsrv.hf.pub.InstrumentType.FX);

        ObjectArrayList<BaseEntryInfo> entries = message.getEntries();
        // A null entry list counts as empty, so only the header is rewritten and the book still
        // receives the update.
        int size = entries == null ? 0 : entries.size();

        for (int i = 0; i < size; i++) {
            BaseEntryInfo entry = entries.getObjectNoRangeCheck(i);
            if (entry instanceof L1EntryInfo) {
                L1EntryInterface l1 = (L1EntryInterface) entry;

                // A NaN size or price makes fromContracts throw, which stops the loop and skips
                // the order book update for the whole package.
                l1.setSize(fromContracts(l1.getSize(), l1.getPrice()));
                l1.setExchangeId(exchangeId);
            } else if (entry instanceof L2EntryNewInfo) {
                L2EntryNewInterface l2 = (L2EntryNewInterface) entry;
                l2.setSize(fromContracts(l2.getSize(), l2.getPrice()));
                l2.setExchangeId(exchangeId);
            } else if (entry instanceof L2EntryUpdateInfo) {
                L2EntryUpdateInterface l2 = (L2EntryUpdateInterface) entry;
                l2.setSize(fromContracts(l2.getSize(), l2.getPrice()));
                l2.setExchangeId(exchangeId);
            } else if (entry instanceof L3EntryNewInfo) {
                L3EntryNewInterface l3 = (L3EntryNewInterface) entry;
                l3.setSize(fromContracts(l3.getSize(), l3.getPrice()));
                l3.setExchangeId(exchangeId);
            } else if (entry instanceof L3EntryUpdateInfo) {
                L3EntryUpdateInterface l3 = (L3EntryUpdateInterface) entry;
                l3.setSize(fromContracts(l3.getSize(), l3.getPrice()));
                l3.setExchangeId(exchangeId);
            } else if (entry instanceof TradeEntryInfo) {

            }
        }

        // Runs after conversion so the book holds synthetic quantities, which estimatePrice
        // compares directly with request quantities.
        orderBook.update(message);
    }

    /**
     * A buy takes liquidity from asks and a sell from bids.
     */
    private QuoteSide oppositeSide(Side side) {
        return side == Side.BUY ? QuoteSide.ASK : QuoteSide.BID;
    }

    /**
     * Average price for filling the quantity. Levels of the opposite side are walked in the order
     * the book returns them, taking from each at most what is still needed and stopping once the
     * quantity is covered. If the side holds less than the quantity, the average covers only what
     * is there.
     */
    @Decimal
    private long estimatePrice(Side side, @Decimal long quantity) {
        @Decimal
        long totalCost = Decimal64Utils.ZERO;
        @Decimal
        long totalQuantity = Decimal64Utils.ZERO;
        // TODO: we do not account trader's own orders in estimation
        for (OrderBookLevel level : orderBook.getAllLevels(oppositeSide(side))) {
            @Decimal
            long levelQuantity = Decimal64Utils.min(level.getSize(), Decimal64Utils.subtract(quantity, totalQuantity));
            totalQuantity = Decimal64Utils.add(totalQuantity, levelQuantity);
            totalCost = Decimal64Utils.add(totalCost, Decimal64Utils.multiply(levelQuantity, level.getPrice()));
            if (Decimal64Utils.isGreaterOrEqual(totalQuantity, quantity)) break;
        }

        // An empty opposite side leaves nothing to average, so the conversion fails rather than
        // dividing by zero.
        if (Decimal64Utils.isZero(totalQuantity)) {
            throw new RuntimeException("No market. Cannot estimate " + syntheticSymbol + " price");
        }

        return Decimal64Utils.divide(totalCost, totalQuantity);
    }

    @Decimal
    private long toContracts(@Decimal long quantity, @Decimal long price) {
        return Decimal64Utils.roundTowardsNegativeInfinity(Decimal64Utils.multiply(quantity, price));
    }

    @Decimal
    private long fromContracts(@Decimal long quantity, @Decimal long price) {
        if (Decimal64Utils.isNaN(quantity) || Decimal64Utils.isNaN(price))
            throw new IllegalArgumentException("Quantity and Price are required for conversion");

        return Decimal64Utils.round(Decimal64Utils.divide(quantity, price), PRECISION);
    }

    @Decimal
    long getBestPrice(Side side) {
        OrderBookQuote quote = orderBook.getBestQuote(side == Side.BUY ? QuoteSide.BID : QuoteSide.ASK);
        return quote == null ? Decimal64Utils.NULL : quote.getPrice();
    }

}
