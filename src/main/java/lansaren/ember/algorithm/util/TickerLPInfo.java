/*
 * Holds per-instrument trading parameters for one ticker on one exchange. initializeFromSMD fills
 * them from an instrument update and an optional fee schedule. Several accessors are
 * package-private, so these values are mostly read and set inside this package. Until set, sizes
 * and commission are zero, every order type and time-in-force flag is false, and both precisions
 * are the decimal NULL.
 */
package lansaren.ember.algorithm.util;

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
    /** To decipher ticker */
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
    /**
     * Left as decimal NULL when no precision was ever supplied; both precisions are printed as-is
     * by toString.
     */
    @Decimal
    private long orderSizePrecision = Decimal64Utils.NULL;
    @Decimal
    private long orderPricePrecision = Decimal64Utils.NULL;

    TickerLPInfo(final CharSequence ticker, final long exchangeId) {
        setTicker(ticker);
        setExchangeId(exchangeId);
    }

    public CharSequence getTicker() {
        return ticker;
    }

    void setTicker(final CharSequence ticker) {
        this.ticker = ticker;
    }

    public long getExchangeId() {
        return exchangeId;
    }

    public void setExchangeId(final long exchangeId) {
        this.exchangeId = exchangeId;
    }

    @Decimal
    public long getMinOrderSize() {
        return minOrderSize;
    }

    public void setMinOrderSize(final @Decimal long minOrderSize) {
        this.minOrderSize = minOrderSize;
    }

    @Decimal
    long getTickSize() {
        return tickSize;
    }

    void setTickSize(final @Decimal long tickSize) {
        this.tickSize = tickSize;
    }

    @Decimal
    public long getOrderSizePrecision() {
        return orderSizePrecision;
    }

    /**
     * Turns a digit count into a step size: fromFixedPoint(1, 3) is 1 scaled down by three decimal
     * places, so 3 gives 0.001.
     */
    void setOrderSizePrecisionFromInt(final int orderSizePrecision) {
        this.orderSizePrecision = Decimal64Utils.fromFixedPoint(1, orderSizePrecision);
    }

    public void setOrderSizePrecision(final @Decimal long orderSizePrecision) {
        this.orderSizePrecision = orderSizePrecision;
    }

    @Decimal
    public long getOrderPricePrecision() {
        return orderPricePrecision;
    }

    /**
     * Same conversion as for size precision; for example 2 gives a price step of 0.01.
     */
    void setOrderPricePrecisionFromInt(final int orderPricePrecision) {
        this.orderPricePrecision = Decimal64Utils.fromFixedPoint(1, orderPricePrecision);
    }

    public void setOrderPricePrecision(final @Decimal long orderPricePrecision) {
        this.orderPricePrecision = orderPricePrecision;
    }

    long getTakerCommission() {
        return takerCommission;
    }

    void setTakerCommission(final @Decimal long takerCommission) {
        this.takerCommission = takerCommission;
    }

    boolean getIsMarketOrderSupported() {
        return isMarketOrderSupported;
    }

    void setIsMarketOrderSupported(final boolean flag) {
        isMarketOrderSupported = flag;
    }

    boolean getIsLimitOrderSupported() {
        return isLimitOrderSupported;
    }

    void setIsLimitOrderSupported(final boolean flag) {
        isLimitOrderSupported = flag;
    }

    boolean getIsIocTifSupported() {
        return isIocTifSupported;
    }

    void setIsIocTifSupported(final boolean flag) {
        this.isIocTifSupported = flag;
    }

    boolean getIsFokTifSupported() {
        return isFokTifSupported;
    }

    void setIsFokTifSupported(final boolean flag) {
        this.isFokTifSupported = flag;
    }

    boolean getIsGtcTifSupported() {
        return isGtcTifSupported;
    }

    void setIsGtcTifSupported(final boolean flag) {
        this.isGtcTifSupported = flag;
    }

    /**
     * Tick size is changed only if the update carries one; otherwise the earlier value stays. A
     * taker fee from the fee schedule takes precedence; the takerCommission attribute is used only
     * when there is no schedule or it returns NULL. Attributes without a key or value, and unknown
     * keys, are skipped.
     */
    void initializeFromSMD(final InstrumentUpdate instrument,
                           final FeeScheduleLookup feeSchedule) {
        if (instrument.hasTick()) {
            setTickSize(instrument.getTick());
        }

        long takerFee = Decimal64Utils.NULL; // (No fee yet)
        if (feeSchedule != null) {
            takerFee = feeSchedule.getTakerFee(instrument.getSymbol());
        }

        final ObjectList<InstrumentAttribute> attributes = instrument.getAttributes();
        if (attributes != null) {
            // Loop through instrument attributes & assign the known parameters.
            for (int i = 0; i < attributes.size(); i++) {
                final InstrumentAttribute attribute = attributes.get(i);
                if (!attribute.hasKey() || !attribute.hasValue()) {
                    continue;
                }
                if (CharSequenceUtil.equals("minOrderSize", attribute.getKey())) {
                    // An unparseable value becomes zero instead of failing.
                    setMinOrderSize(Decimal64Utils.tryParse(attribute.getValue(), Decimal64Utils.ZERO));
                } else if (CharSequenceUtil.equals("orderSizePrecision", attribute.getKey()) && attribute.getValue() != null) {
                    // A value that is not a plain integer makes Integer.parseInt throw
                    // NumberFormatException, which aborts the remaining attributes.
                    setOrderSizePrecisionFromInt(Integer.parseInt(attribute.getValue().toString()));
                } else if (CharSequenceUtil.equals("orderPricePrecision", attribute.getKey()) && attribute.getValue() != null) {
                    setOrderPricePrecisionFromInt(Integer.parseInt(attribute.getValue().toString()));
                } else if (CharSequenceUtil.equals("takerCommission", attribute.getKey())
                        && !CharSequenceUtil.isEmptyOrNull(attribute.getValue())) {
                    // Once takerFee is set, later takerCommission attributes are ignored, so only
                    // the first one counts.
                    if (Decimal64Utils.isNull(takerFee)) {
                        long commissionRate = Decimal64Utils.tryParse(attribute.getValue(), Decimal64Utils.ZERO);
                        // The attribute is a percentage, so "0.1" becomes a fee of 0.001.
                        // Unparseable text becomes zero.
                        takerFee = Decimal64Utils.divideByInteger(commissionRate, 100);
                    }
                }
            }
        }

        // When neither source gives a fee, the commission keeps its earlier value rather than
        // being reset.
        if (!Decimal64Utils.isNull(takerFee)) {
            setTakerCommission(takerFee);
        }
    }

    @Override
    public String toString() {
        AsciiStringBuilder result = new AsciiStringBuilder();
        result.append(ticker);
        result.append('@');
        // Prints the exchange id decoded from its packed alphanumeric form, giving text such as
        // ticker@exchange followed by the decimal fields.
        result.appendAlphanumeric(exchangeId);
        result.append(" minOrderSize:").appendDecimal64(minOrderSize);
        result.append(" tickSize:").appendDecimal64(tickSize);
        result.append(" orderSizePrecision:").appendDecimal64(orderSizePrecision);
        result.append(" orderPricePrecision:").appendDecimal64(orderPricePrecision);
        result.append(" takerCommission:").appendDecimal64(takerCommission);
        return result.toString();
    }
}
