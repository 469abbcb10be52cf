// Stand-in for the execution server's algorithm API: one instrument's trading rules at one exchange.
package lansaren.ember.service.algorithm.md;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;
import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.ember.message.smd.InstrumentAttribute;
import lansaren.ember.message.smd.InstrumentUpdate;
import lansaren.ember.service.fees.FeeScheduleLookup;
import lansaren.securitymaster.messages.CryptoCurrency;
import lansaren.timebase.api.messages.securities.GenericInstrument;
import lansaren.timebase.api.messages.service.ExchangeStatus;

/**
 * Unset: minimum size 0 in the instrument's quantity, no minimum notional, multiplier 1, tick 0, commissions 0, no
 * size rounding (NULL precision). Commissions are fractions of the price (0.001 is 0.1%).
 */
public class PerExchangeAlgoInstrumentData {
    @Alphanumeric
    private final long exchangeId;
    private ExchangeStatus exchangeStatus;
    private boolean metadata;
    @Decimal private long minOrderSize = Decimal64Utils.ZERO;
    private boolean minOrderSizeInTermCurrency;
    @Decimal private long minNotionalValue = Decimal64Utils.NULL;
    @Alphanumeric private long minNotionalCurrency = Long.MIN_VALUE;
    private boolean minNotionalApplyToMarket;
    @Decimal private long multiplier = Decimal64Utils.ONE;
    @Decimal private long tickSize = Decimal64Utils.ZERO;
    @Decimal private long makerCommission = Decimal64Utils.ZERO;
    @Decimal private long takerCommission = Decimal64Utils.ZERO;
    @Decimal private long orderSizePrecision = Decimal64Utils.NULL;

    public PerExchangeAlgoInstrumentData(@Alphanumeric long exchangeId) {
        this.exchangeId = exchangeId;
    }

    public void setExchangeStatus(ExchangeStatus exchangeStatus) {
        this.exchangeStatus = exchangeStatus;
    }

    /** True once security metadata or the security master described the instrument at this exchange. */
    boolean hasMetadata() {
        return metadata;
    }

    /**
     * From the instrument's security metadata: its tick and the attributes minOrderSize, orderSizeCurrency (the
     * minimum is in this currency; the term currency makes it a notional), orderSizePrecision (decimal places),
     * takerCommission and makerCommission (percent), minNotional, minNotionalCurrency (default the term currency),
     * minNotionalApplyToMarket and multiplier.
     */
    void initialize(InstrumentUpdate update, FeeScheduleLookup fees) {
        metadata = true;
        if (update.hasTick())
            tickSize = update.getTick();
        long taker = Decimal64Utils.NULL;
        long maker = Decimal64Utils.NULL;
        for (int i = 0; update.hasAttributes() && i < update.getAttributes().size(); i++) {
            InstrumentAttribute attribute = update.getAttributes().get(i);
            if (!attribute.hasKey() || !attribute.hasValue())
                continue;
            String value = attribute.getValue().toString();
            switch (attribute.getKey().toString()) {
                case "minOrderSize" -> minOrderSize = Decimal64Utils.parse(value);
                case "orderSizeCurrency" -> minOrderSizeInTermCurrency = AlphanumericCodec.encode(value) == update.getCurrency();
                case "orderSizePrecision" -> orderSizePrecision = Decimal64Utils.fromFixedPoint(1, Integer.parseInt(value));
                case "takerCommission" -> taker = Decimal64Utils.divideByInteger(Decimal64Utils.parse(value), 100);
                case "makerCommission" -> maker = Decimal64Utils.divideByInteger(Decimal64Utils.parse(value), 100);
                case "minNotional" -> minNotionalValue = Decimal64Utils.parse(value);
                case "minNotionalCurrency" -> minNotionalCurrency = AlphanumericCodec.encode(value);
                case "minNotionalApplyToMarket" -> minNotionalApplyToMarket = Boolean.parseBoolean(value);
                case "multiplier" -> multiplier = Decimal64Utils.parse(value);
                default -> { }
            }
        }
        setCommissions(fees, update.getSymbol(), taker, maker);
    }

    /** From the central security master: a crypto currency's minimum size, size step, tick and taker commission. */
    void initialize(GenericInstrument instrument, FeeScheduleLookup fees) {
        metadata = true;
        long taker = Decimal64Utils.NULL;
        if (instrument instanceof CryptoCurrency crypto) {
            if (!Decimal64Utils.isNull(crypto.getMinOrderSize()))
                minOrderSize = crypto.getMinOrderSize();
            orderSizePrecision = crypto.getOrderSizePrecision();
            if (crypto.hasTick())
                tickSize = Decimal64Utils.fromDouble(crypto.getTick());
            taker = crypto.getTakerCommission();
        }
        setCommissions(fees, instrument.getSymbol(), taker, Decimal64Utils.NULL);
    }

    /** The exchange's fee schedule wins over the instrument's own commissions. */
    private void setCommissions(FeeScheduleLookup fees, CharSequence symbol, @Decimal long taker, @Decimal long maker) {
        if (fees != null && !Decimal64Utils.isNull(fees.getTakerFee(symbol)))
            taker = fees.getTakerFee(symbol);
        if (fees != null && !Decimal64Utils.isNull(fees.getMakerFee(symbol)))
            maker = fees.getMakerFee(symbol);
        if (!Decimal64Utils.isNull(taker))
            takerCommission = taker;
        if (!Decimal64Utils.isNull(maker))
            makerCommission = maker;
    }

    @Decimal
    public long getMinOrderSize() {
        return minOrderSize;
    }

    public boolean isMinOrderSizeInTermCurrency() {
        return minOrderSizeInTermCurrency;
    }

    /** NULL: none. */
    @Decimal
    public long getMinNotionalValue() {
        return minNotionalValue;
    }

    /** Long.MIN_VALUE: the term currency. */
    @Alphanumeric
    public long getMinNotionalCurrency() {
        return minNotionalCurrency;
    }

    public boolean isMinNotionalApplyToMarket() {
        return minNotionalApplyToMarket;
    }

    @Decimal
    public long getMultiplier() {
        return multiplier;
    }

    @Decimal
    public long getTickSize() {
        return tickSize;
    }

    @Decimal
    public long getMakerCommission() {
        return makerCommission;
    }

    @Decimal
    public long getTakerCommission() {
        return takerCommission;
    }

    /** The quantity step, e.g. 0.001; NULL: no rounding. */
    @Decimal
    public long getOrderSizePrecision() {
        return orderSizePrecision;
    }

    public void setOrderSizePrecision(@Decimal long orderSizePrecision) {
        this.orderSizePrecision = orderSizePrecision;
    }
}
