/*
 * Holds the trading limits of one ticker on one LP exchange: minimum order size, tick size, size
 * and price precision, taker commission, and flags for which order types and times in force are
 * accepted. Decimal values are kept as raw 64-bit decimal longs handled through Decimal64Utils.
 * initializeFromSMD fills the tick, size, precision and commission fields from an instrument
 * update and an optional fee schedule. The support flags and exchange id change only through their
 * setters. toString renders the decimal fields for logging.
 */
package lansaren.ember.algorithm.pack.xor.lp;

import lansaren.anvil.util.AsciiStringBuilder;
import lansaren.anvil.util.CharSequenceUtil;
import lansaren.dfp.Decimal;
import lansaren.dfp.Decimal64Utils;
import lansaren.ember.message.smd.InstrumentAttribute;
import lansaren.ember.message.smd.InstrumentUpdate;
import lansaren.ember.service.fees.FeeScheduleLookup;
import lansaren.util.collections.generated.ObjectList;

public class TickerLPInfo {
    private CharSequence ticker;
    private long exchangeId;

    @Decimal
    private long minOrderSize = Decimal64Utils.ZERO;
    @Decimal
    private long tickSize = Decimal64Utils.ZERO;
    private boolean isMarketOrderSupported = false;
    private boolean isLimitOrderSupported = false;
    private boolean isIocTifSupported = false;
    private boolean isFokTifSupported = false;
    private boolean isGtcTifSupported = false;
    @Decimal
    private long takerCommission = Decimal64Utils.ZERO;
    @Decimal
    private long orderSizePrecision = Decimal64Utils.NULL;
    @Decimal
    private long orderPricePrecision = Decimal64Utils.NULL;

    TickerLPInfo(CharSequence ticker, long exchangeId) {
        setTicker(ticker);
        setExchangeId(exchangeId);
    }

    public CharSequence getTicker() {
        return ticker;
    }

    void setTicker(CharSequence ticker) {
        this.ticker = ticker;
    }

    public long getExchangeId() {
        return exchangeId;
    }

    public void setExchangeId(long exchangeId) {
        this.exchangeId = exchangeId;
    }

    @Decimal
    public long getMinOrderSize() {
        return minOrderSize;
    }

    public void setMinOrderSize(@Decimal long minOrderSize) {
        this.minOrderSize = minOrderSize;
    }

    @Decimal
    long getTickSize() {
        return tickSize;
    }

    void setTickSize(@Decimal long tickSize) {
        this.tickSize = tickSize;
    }

    @Decimal
    public long getOrderSizePrecision() {
        return orderSizePrecision;
    }

    void setOrderSizePrecisionFromInt(int orderSizePrecision) {
        // Turns a digit count into a step size: fromFixedPoint(1, n) is 1 × 10^-n, so a precision
        // of 2 becomes 0.01 and 0 becomes 1.
        this.orderSizePrecision = Decimal64Utils.fromFixedPoint(1, orderSizePrecision);
    }

    public void setOrderSizePrecision(@Decimal long orderSizePrecision) {
        this.orderSizePrecision = orderSizePrecision;
    }

    @Decimal
    public long getOrderPricePrecision() {
        return orderPricePrecision;
    }

    void setOrderPricePrecisionFromInt(int orderPricePrecision) {
        this.orderPricePrecision = Decimal64Utils.fromFixedPoint(1, orderPricePrecision);
    }

    public void setOrderPricePrecision(@Decimal long orderPricePrecision) {
        this.orderPricePrecision = orderPricePrecision;
    }

    long getTakerCommission() {
        return takerCommission;
    }

    void setTakerCommission(@Decimal long takerCommission) {
        this.takerCommission = takerCommission;
    }

    boolean getIsMarketOrderSupported() {
        return isMarketOrderSupported;
    }

    void setIsMarketOrderSupported(boolean flag) {
        this.isMarketOrderSupported = flag;
    }

    boolean getIsLimitOrderSupported() {
        return isLimitOrderSupported;
    }

    void setIsLimitOrderSupported(boolean flag) {
        this.isLimitOrderSupported = flag;
    }

    boolean getIsIocTifSupported() {
        return isIocTifSupported;
    }

    void setIsIocTifSupported(boolean flag) {
        this.isIocTifSupported = flag;
    }

    boolean getIsFokTifSupported() {
        return isFokTifSupported;
    }

    void setIsFokTifSupported(boolean flag) {
        this.isFokTifSupported = flag;
    }

    boolean getIsGtcTifSupported() {
        return isGtcTifSupported;
    }

    void setIsGtcTifSupported(boolean flag) {
        this.isGtcTifSupported = flag;
    }

    void initializeFromSMD(InstrumentUpdate instrument, FeeScheduleLookup feeSchedule) {
        // The tick size is replaced only when the update carries one; otherwise the previous
        // value, initially zero, stays.
        if (instrument.hasTick()) {
            setTickSize(instrument.getTick());
        }

        // Taker fee from the fee schedule takes precedence over the instrument attribute
        long takerFee = Decimal64Utils.NULL;
        // Without a fee schedule, takerFee stays NULL, and that NULL is what later lets the
        // takerCommission attribute be used.
        if (feeSchedule != null) {
            takerFee = feeSchedule.getTakerFee(instrument.getSymbol());
        }

        ObjectList<InstrumentAttribute> attributes = instrument.getAttributes();
        if (attributes != null) {
            for (int i = 0; i < attributes.size(); i++) {
                InstrumentAttribute attribute = attributes.get(i);
                // Attributes missing either a key or a value are skipped.
                if (attribute.hasKey() && attribute.hasValue()) {
                    if (CharSequenceUtil.equals("minOrderSize", attribute.getKey())) {
                        // An unparseable value gives zero rather than an error.
                        setMinOrderSize(Decimal64Utils.tryParse(attribute.getValue(), Decimal64Utils.ZERO));
                    } else if (CharSequenceUtil.equals("orderSizePrecision", attribute.getKey())
                        && attribute.getValue() != null) {
                        // parseInt throws NumberFormatException for non-integer text such as
                        // "2.0". The exception leaves the method, so takerCommission stays
                        // unchanged even when the fee schedule had a fee.
                        setOrderSizePrecisionFromInt(Integer.parseInt(attribute.getValue().toString()));
                    } else if (CharSequenceUtil.equals("orderPricePrecision", attribute.getKey())
                        && attribute.getValue() != null) {
                        setOrderPricePrecisionFromInt(Integer.parseInt(attribute.getValue().toString()));
                    } else if (CharSequenceUtil.equals("takerCommission", attribute.getKey())
                               && !CharSequenceUtil.isEmptyOrNull(attribute.getValue())
                               && Decimal64Utils.isNull(takerFee)) {
                        // Reached only while takerFee is still NULL, so the first takerCommission
                        // attribute wins and later ones are ignored. The value is read as a
                        // percentage: "0.1" becomes 0.001. An unparseable value becomes zero,
                        // which then counts as a found fee.
                        long commissionRate = Decimal64Utils.tryParse(attribute.getValue(), Decimal64Utils.ZERO);
                        takerFee = Decimal64Utils.divideByInteger(commissionRate, 100);
                    }
                }
            }
        }

        // When neither source supplies a fee, the current commission, initially zero, is kept.
        if (!Decimal64Utils.isNull(takerFee)) {
            setTakerCommission(takerFee);
        }
    }

    @Override
    public String toString() {
        AsciiStringBuilder result = new AsciiStringBuilder();
        // The format is ticker@exchange followed by space-separated name:value pairs; the support
        // flags are not printed.
        result.append(ticker);
        result.append('@');
        result.appendAlphanumeric(exchangeId);
        result.append(" minOrderSize:").appendDecimal64(minOrderSize);
        result.append(" tickSize:").appendDecimal64(tickSize);
        result.append(" orderSizePrecision:").appendDecimal64(orderSizePrecision);
        result.append(" orderPricePrecision:").appendDecimal64(orderPricePrecision);
        result.append(" takerCommission:").appendDecimal64(takerCommission);

        return result.toString();
    }
}
