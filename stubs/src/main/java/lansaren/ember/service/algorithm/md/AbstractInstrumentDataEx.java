// Stand-in for the execution server's algorithm API: instrument data that also keeps the instrument's rules per exchange.
package lansaren.ember.service.algorithm.md;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;
import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.ember.message.smd.CurrencyUpdate;
import lansaren.ember.message.smd.InstrumentType;
import lansaren.ember.message.smd.InstrumentUpdate;
import lansaren.ember.message.trade.Side;
import lansaren.ember.service.algorithm.AlgoOrder;
import lansaren.ember.service.fees.FeeScheduleLookup;

import java.util.HashMap;
import java.util.Map;

/**
 * The instrument's own rules come from its security metadata (as PerExchangeAlgoInstrumentData reads them); an
 * exchange's rules from PerExchangeMarketDataProcessor.initializeSymbols, or from the security metadata for the
 * exchanges the processor names local.
 */
public abstract class AbstractInstrumentDataEx<P extends PerExchangeAlgoInstrumentData> extends AbstractInstrumentData {
    private final Map<Long, P> exchanges = new HashMap<>();
    private final PerExchangeAlgoInstrumentData instrumentRules = new PerExchangeAlgoInstrumentData(Long.MIN_VALUE);
    /** Exchanges whose rules come from the security metadata, with their fee schedules (set by the processor). */
    Map<Long, FeeScheduleLookup> localExchanges = Map.of();
    /** The latest security metadata, or null. */
    InstrumentUpdate metadata;
    @Alphanumeric private long baseCurrency = Long.MIN_VALUE;
    @Alphanumeric private long termCurrency = Long.MIN_VALUE;

    protected AbstractInstrumentDataEx(CharSequence symbol, InstrumentType instrumentType) {
        super(symbol, instrumentType);
    }

    protected abstract P createPerExchangeInstrument(@Alphanumeric long exchangeId);

    public P getOrCreatePerExchangeInstrument(@Alphanumeric long exchangeId) {
        return exchanges.computeIfAbsent(exchangeId, this::createPerExchangeInstrument);
    }

    /** Null when nothing is known of the instrument at that exchange. */
    public P getPerExchangeInstrument(@Alphanumeric long exchangeId) {
        return exchanges.get(exchangeId);
    }

    public boolean hasInstrumentMetadata(@Alphanumeric long exchangeId) {
        P exchange = exchanges.get(exchangeId);
        return exchange != null && exchange.hasMetadata();
    }

    /** The term currency is the update's currency, the base currency a currency pair's base. */
    @Override
    public void onInstrumentUpdate(InstrumentUpdate update) {
        metadata = update;
        instrumentRules.initialize(update, null);
        if (update.hasCurrency())
            termCurrency = update.getCurrency();
        if (update instanceof CurrencyUpdate currencyPair && currencyPair.hasBaseCurrency())
            baseCurrency = currencyPair.getBaseCurrency();
        localExchanges.forEach((exchangeId, fees) -> getOrCreatePerExchangeInstrument(exchangeId).initialize(update, fees));
    }

    @Alphanumeric
    public long getBaseCurrency() {
        return baseCurrency;
    }

    @Alphanumeric
    public long getTermCurrency() {
        return termCurrency;
    }

    @Decimal
    public long getMinOrderSize() {
        return instrumentRules.getMinOrderSize();
    }

    public boolean isMinOrderSizeInTermCurrency() {
        return instrumentRules.isMinOrderSizeInTermCurrency();
    }

    /** 0 at an exchange the instrument has no rules for. */
    @Decimal
    public long getTakerCommission(@Alphanumeric long exchangeId) {
        P exchange = exchanges.get(exchangeId);
        return exchange != null ? exchange.getTakerCommission() : Decimal64Utils.ZERO;
    }

    /** The exchange's quantity step, else the instrument's (NULL: no rounding). */
    @Decimal
    public long getOrderSizePrecision(@Alphanumeric long exchangeId) {
        P exchange = exchanges.get(exchangeId);
        return exchange != null ? exchange.getOrderSizePrecision() : instrumentRules.getOrderSizePrecision();
    }

    /** The exchange's tick when it has one, else the instrument's. */
    @Decimal
    public long getTickSize(@Alphanumeric long exchangeId) {
        P exchange = exchanges.get(exchangeId);
        return exchange != null && Decimal64Utils.isPositive(exchange.getTickSize()) ? exchange.getTickSize() : instrumentRules.getTickSize();
    }

    /** Down to the exchange's size step; 0 when that is below the exchange's minimum size (else the instrument's). */
    @Decimal
    public long roundAndCheckOrderQuantity(@Decimal long quantity, @Alphanumeric long exchangeId) {
        long step = getOrderSizePrecision(exchangeId);
        long rounded = Decimal64Utils.isPositive(step) ? Decimal64Utils.roundTowardsNegativeInfinity(quantity, step) : quantity;
        P exchange = exchanges.get(exchangeId);
        long min = exchange != null ? exchange.getMinOrderSize() : getMinOrderSize();
        return Decimal64Utils.isLess(rounded, min) ? Decimal64Utils.ZERO : rounded;
    }

    /** The order's limit price rounded to the exchange's tick as below. */
    @Decimal
    public long roundPrice(AlgoOrder order, @Alphanumeric long exchangeId) {
        return roundPrice(order.getWorkingOrder().getLimitPrice(), order.getSide(), exchangeId);
    }

    /** To a multiple of the exchange's tick within the price: down for a buy, up for a sell (no tick: unchanged). */
    @Decimal
    public long roundPrice(@Decimal long price, Side side, @Alphanumeric long exchangeId) {
        long tick = getTickSize(exchangeId);
        if (!Decimal64Utils.isPositive(tick) || Decimal64Utils.isNaN(price))
            return price;
        return side == Side.BUY ? Decimal64Utils.roundTowardsNegativeInfinity(price, tick) : Decimal64Utils.roundTowardsPositiveInfinity(price, tick);
    }
}
