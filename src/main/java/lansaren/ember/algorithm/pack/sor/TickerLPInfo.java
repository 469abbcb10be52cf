/*
 * Holds the mutable trading parameters of one ticker at one liquidity provider. These are the
 * minimum order size and its currency flag, the tick size, the order size precision, and the maker
 * and taker commissions, all Decimal64-encoded longs. initializeFromSMD fills them from an
 * instrument update and an optional fee schedule. onTradeMessage records passive trade sizes into
 * one queue per side, and hasPassiveTrades and getPassiveTradesSize read those queues back. LPInfo
 * takes an immutable copy of the parameters.
 */
package lansaren.ember.algorithm.pack.sor;

import lansaren.anvil.util.AsciiStringBuilder;
import lansaren.anvil.util.CharSequenceUtil;
import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.dfp.Decimal;
import lansaren.dfp.Decimal64Utils;
import lansaren.ember.message.smd.InstrumentAttribute;
import lansaren.ember.message.smd.InstrumentUpdate;
import lansaren.ember.message.trade.Side;
import lansaren.ember.service.fees.FeeScheduleLookup;
import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;
import lansaren.timebase.api.messages.universal.TradeEntry;
import lansaren.util.collections.generated.ObjectList;

import rtmath.finanalysis.indicators.base.Queue;

public class TickerLPInfo {
    private static final Log logger = LogFactory.getLog(TickerLPInfo.class);

    /**
     * Passed as the constructor argument to both trade queues.
     */
    private static final long       TRADE_COLLECTION_PERIOD = 5_000;

    private CharSequence        ticker;
    private long                exchangeId;
    @Decimal
    private long                minOrderSize = Decimal64Utils.ZERO;
    /**
     * True when the orderSizeCurrency attribute matches the instrument's currency.
     */
    private boolean             minOrderSizeInTermCurrency = false;
    // Min step size
    @Decimal
    private long                tickSize = Decimal64Utils.ZERO;

    @Decimal
    private long                makerCommission = Decimal64Utils.ZERO;
    @Decimal
    private long                takerCommission = Decimal64Utils.ZERO;

    /**
     * Trades flagged buyPassiveFill go here; every other trade goes to sellTradesQueue.
     */
    private final Queue         buyTradesQueue = new Queue(TRADE_COLLECTION_PERIOD);

    private final Queue         sellTradesQueue = new Queue(TRADE_COLLECTION_PERIOD);

    /**
     * Represents the precision of quantity.
     */
    @Decimal
    private long                orderSizePrecision = Decimal64Utils.NULL;


    public TickerLPInfo(CharSequence ticker, @Alphanumeric long exchangeId) {
        setTicker(ticker);
        setExchangeId(exchangeId);
        // Field initializers have already run at this point, so the logged taker commission is
        // always ZERO.
        logger.info("DEBUG: Created ticker with taker commission %s @ %s to %s")
            .with(ticker)
            .withAlphanumeric(exchangeId)
            .withDecimal64(takerCommission);
    }

    public CharSequence getTicker() {
        return ticker;
    }

    void setTicker(CharSequence ticker) {
        this.ticker = ticker;
    }

    /**
     * Returns alphanumeric id of liquidity provider who gives the price.
     */
    @Alphanumeric
    public long getExchangeId() {
        return exchangeId;
    }

    public void setExchangeId(@Alphanumeric long exchangeId) {
        this.exchangeId = exchangeId;
    }

    @Decimal
    public long getMinOrderSize() {
        return minOrderSize;
    }

    public void setMinOrderSize(@Decimal long minOrderSize) {
        this.minOrderSize = minOrderSize;
    }

    public boolean isMinOrderSizeInTermCurrency() {
        return minOrderSizeInTermCurrency;
    }

    public void setMinOrderSizeInTermCurrency(boolean minOrderSizeInTermCurrency) {
        this.minOrderSizeInTermCurrency = minOrderSizeInTermCurrency;
    }

    @Decimal
    public long getTickSize() {
        return tickSize;
    }

    public void setTickSize(@Decimal long tickSize) {
        this.tickSize = tickSize;
    }

    @Decimal
    public long getOrderSizePrecision() {
        return orderSizePrecision;
    }

    /**
     * Converts a digit count to a step of 10^-n: 3 becomes 0.001, and 0 becomes 1.
     */
    public void setOrderSizePrecisionFromInt(final int orderSizePrecision) {
        this.orderSizePrecision = Decimal64Utils.fromFixedPoint(1, orderSizePrecision);
    }

    public void setOrderSizePrecision(@Decimal long orderSizePrecision) {
        this.orderSizePrecision = orderSizePrecision;
    }

    @Decimal
    public long getTakerCommission() {
        return takerCommission;
    }

    public void setTakerCommission(@Decimal long takerCommission) {
        // Logs every update before storing it, including repeated identical values.
        logger.info("DEBUG: Updating Taker commission %s @ %s to %s")
            .with(ticker)
            .withAlphanumeric(exchangeId)
            .withDecimal64(takerCommission);
        this.takerCommission = takerCommission;
    }

    @Decimal
    public long getMakerCommission() {
        return makerCommission;
    }

    public void setMakerCommission(@Decimal long makerCommission) {
        this.makerCommission = makerCommission;
    }

    void onTradeMessage(TradeEntry trade, boolean buyPassiveFill, long timestamp) {
        if (!buyPassiveFill) {
            // Stores the size as a double together with the caller's timestamp.
            sellTradesQueue.put(Decimal64Utils.toDouble(trade.getSize()), timestamp);
        }
        else {
            buyTradesQueue.put(Decimal64Utils.toDouble(trade.getSize()), timestamp);
        }
    }

    boolean hasPassiveTrades(final Side side) {
        // BUY reads the buy queue; any other side reads the sell queue.
        return (side == Side.BUY ? buyTradesQueue.count() : sellTradesQueue.count()) != 0;
    }

    @Decimal
    long getPassiveTradesSize(final Side side) {
        // Rounds the queued sum to the nearest whole number and clamps it at zero before
        // converting it back, so a sum of 12.6 gives 13 and a sum of -0.4 gives 0.
        return Decimal64Utils.fromDouble(Math.max(0, Math.round(side == Side.BUY ? buyTradesQueue.sum() : sellTradesQueue.sum())));
    }

    /**
     * Update liquidity provider specific info from SMD message
     */
    void initializeFromSMD(final InstrumentUpdate instrument, final FeeScheduleLookup feeSchedule) {
        // Only a tick present in the update replaces the current tick size.
        if (instrument.hasTick())
            setTickSize(instrument.getTick());

        // NULL marks a fee as not yet known. Fee-schedule values therefore take priority, because
        // the attribute branches below fill a fee only while it is still NULL.
        long takerFee = Decimal64Utils.NULL;
        long makerFee = Decimal64Utils.NULL;

        if(feeSchedule != null) {
            takerFee = feeSchedule.getTakerFee(instrument.getSymbol());
            makerFee = feeSchedule.getMakerFee(instrument.getSymbol());
        }

        final ObjectList<InstrumentAttribute> attributes = instrument.getAttributes();
        if(attributes != null) {
            for (int i = 0; i < attributes.size(); i++) {
                final InstrumentAttribute attribute = attributes.get(i);
                // Attributes missing a key or a value are skipped.
                if (!attribute.hasKey() || !attribute.hasValue())
                    continue;

                if (CharSequenceUtil.equals("minOrderSize", attribute.getKey())) {
                    // Text that does not parse gives a minimum order size of zero.
                    setMinOrderSize(Decimal64Utils.tryParse(attribute.getValue(), Decimal64Utils.ZERO));
                } else if (CharSequenceUtil.equals("orderSizeCurrency", attribute.getKey())) {
                    if (!CharSequenceUtil.isEmptyOrNull(attribute.getValue())) {
                        // Compares encoded currency codes. An empty value leaves the flag as it
                        // was.
                        final long minOrderSizeCurrency = AlphanumericCodec.encode(attribute.getValue());
                        setMinOrderSizeInTermCurrency(instrument.getCurrency() == minOrderSizeCurrency);
                    }
                } else if (CharSequenceUtil.equals("orderSizePrecision", attribute.getKey())) {
                    // A value that is not an integer makes Integer.parseInt throw
                    // NumberFormatException out of this method, after any earlier attributes have
                    // already been applied.
                    if(attribute.getValue() != null)
                        setOrderSizePrecisionFromInt(Integer.parseInt(attribute.getValue().toString()));
                } else if (CharSequenceUtil.equals("takerCommission", attribute.getKey())) {
                    if (!CharSequenceUtil.isEmptyOrNull(attribute.getValue())) {
                        if(Decimal64Utils.isNull(takerFee)) {
                            final long commissionRate = Decimal64Utils.tryParse(attribute.getValue(), Decimal64Utils.ZERO);
                            // Attribute commissions are percentages: "0.1" becomes 0.001. Text
                            // that does not parse becomes zero.
                            takerFee = Decimal64Utils.divideByInteger(commissionRate, 100);
                        }
                    }
                } else if (CharSequenceUtil.equals("makerCommission", attribute.getKey())) {
                    if (!CharSequenceUtil.isEmptyOrNull(attribute.getValue())) {
                        if(Decimal64Utils.isNull(makerFee)) {
                            final long commissionRate = Decimal64Utils.tryParse(attribute.getValue(), Decimal64Utils.ZERO);
                            makerFee = Decimal64Utils.divideByInteger(commissionRate, 100);
                        }
                    }
                }
            }
        }

        // A fee that is still NULL leaves the previously stored commission in place.
        if (!Decimal64Utils.isNull(takerFee)) {
            setTakerCommission(takerFee);
        }

        if (!Decimal64Utils.isNull(makerFee)) {
            setMakerCommission(makerFee);
        }
    }


    @Override
    public String toString() {
        final AsciiStringBuilder result = new AsciiStringBuilder();
        result.append(ticker);
        result.append('@');
        result.appendAlphanumeric(exchangeId);

        result.append(" minOrderSize:").appendDecimal64(minOrderSize);
        result.append(" tickSize:").appendDecimal64(tickSize);
        result.append(" orderSizePrecision:").appendDecimal64(orderSizePrecision);
        result.append(" takerCommission:").appendDecimal64(takerCommission);

        return result.toString();
    }


}
