package lansaren.ember.algorithm.pack.synthetic;

import lansaren.anvil.message.NodeStatusEvent;
import lansaren.anvil.util.Factory;
import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.dfp.Decimal;
import lansaren.dfp.Decimal64Utils;
import lansaren.ember.algorithm.util.EligibleLPsInfo;
import lansaren.ember.algorithm.util.OrderBookUtils;
import lansaren.ember.message.smd.CurrencyType;
import lansaren.ember.message.smd.CurrencyUpdate;
import lansaren.ember.message.smd.InstrumentType;
import lansaren.ember.message.trade.MutableOrderNewRequest;
import lansaren.ember.message.trade.MutableOrderTradeReportEvent;
import lansaren.ember.message.trade.OrderCancelEvent;
import lansaren.ember.message.trade.OrderNewRequest;
import lansaren.ember.message.trade.OrderRejectEvent;
import lansaren.ember.message.trade.OrderTradeReportEvent;
import lansaren.ember.message.trade.OrderType;
import lansaren.ember.message.trade.Side;
import lansaren.ember.message.trade.TimeInForce;
import lansaren.ember.service.algorithm.AbstractAlgorithm;
import lansaren.ember.service.algorithm.AlgorithmContext;
import lansaren.ember.service.algorithm.ChildOrder;
import lansaren.ember.service.data.InstrumentInfo;
import lansaren.ember.service.data.OrderState;
import lansaren.ember.service.oms.cache.OrdersCacheSettings;
import lansaren.ember.util.CustomAttributeListBuilder;
import lansaren.gflog.Log;
import lansaren.gflog.LogEntry;
import lansaren.quoteflow.orderbook.interfaces.ExchangeOrderBook;
import lansaren.quoteflow.orderbook.interfaces.FullBook;
import lansaren.quoteflow.orderbook.interfaces.OrderBookLevel;
import lansaren.quoteflow.orderbook.interfaces.OrderBookList;
import lansaren.timebase.api.messages.QuoteSide;

import java.util.function.BiConsumer;
import java.util.function.Function;

import rtmath.containers.ListFactory;
import rtmath.containers.MutableString;
import rtmath.containers.generated.DecimalLongDecimalLongPair;

/**
 * Executes an order on a cross pair by trading two real pairs that share a cross currency: a base
 * pair and a term pair. Parent fills are never taken from the market directly; they are generated
 * from what both child legs have executed.
 */
@SuppressWarnings("java:S3776")
public class SyntheticCurrencyPairAlgorithm extends AbstractAlgorithm<SyntheticCurrencyPairOrder, CurrencyPairInstrumentData> {

    private final long defaultOrderDestination;
    private final BiConsumer<SyntheticCurrencyPairOrder, CurrencyPairInstrumentData> onMarketData;
    private final CustomAttributeListBuilder attributeListBuilder = new CustomAttributeListBuilder(16);
    private final ListFactory<SyntheticCurrencyPairOrder> activeOrderListFactory = new ListFactory<>();
    private final MutableString reusableString = new MutableString();

    public SyntheticCurrencyPairAlgorithm(AlgorithmContext context, OrdersCacheSettings cacheSettings, long defaultOrderDestination) {
        super(context, cacheSettings);
        this.defaultOrderDestination = defaultOrderDestination;
        // Bound once and handed to every instrument data instance. That data invokes it on market
        // updates and discards the boolean result.
        this.onMarketData = this::checkExecutionPossibility;
    }

    @Override
    protected Factory<SyntheticCurrencyPairOrder> createParentOrderFactory() {
        return SyntheticCurrencyPairOrder::new;
    }

    @Override
    protected Factory<ChildOrder<SyntheticCurrencyPairOrder>> createChildOrderFactory() {
        return ChildOrder::new;
    }

    @Override
    protected Function<CharSequence, CurrencyPairInstrumentData> createInstrumentInfoFactory() {
        // Each instrument's data shares the active-order list factory and the market data
        // callback.
        return symbol -> new CurrencyPairInstrumentData(getSecurityMetadata().get(symbol), activeOrderListFactory, onMarketData);
    }

    /**
     * Sends order request.
     */
    @SuppressWarnings("java:S107")
    private ChildOrder<SyntheticCurrencyPairOrder> submitChild(SyntheticCurrencyPairOrder order, InstrumentInfo instrument,
                                                  Side side, @Decimal long quantity, @Decimal long limitPrice,
                                                  CharSequence exchange) {
        // Every child is IOC. A NaN limit price makes it a market order, and the destination comes
        // from the SOR parameter when set, else the configured default.
        LogEntry request = LOGGER.info()
                .append('[').append(order.getOrderId()).append("] Sending order request to ")
                .append(side).append(" '").append(instrument.getSymbol()).append("' ")
                .appendDecimal64(quantity)
                .append(" @ ");

        if (Decimal64Utils.isNaN(limitPrice)) {
            request = request.append("MARKET");
        } else {
            request = request.appendDecimal64(limitPrice);
        }

        request.commit();

        MutableOrderNewRequest newRequest = makeChildOrderRequest(order);
        newRequest.setInstrumentType(InstrumentType.FX);
        newRequest.setSymbol(instrument.getSymbol());
        newRequest.setTimeInForce(TimeInForce.IMMEDIATE_OR_CANCEL);

        if (Decimal64Utils.isNaN(limitPrice)) {
            newRequest.setOrderType(OrderType.MARKET);
        } else {
            newRequest.setOrderType(OrderType.LIMIT);
            newRequest.setLimitPrice(limitPrice);
        }

        newRequest.setSide(side);
        newRequest.setQuantity(quantity);
        newRequest.setCurrency(instrument.getDefaultOrderCurrency());

        if (order.getParameters().hasSmartOrderRouter()) {
            newRequest.setDestinationId(AlphanumericCodec.encode(order.getParameters().getChildOrderDestination()));
        } else {
            newRequest.setDestinationId(defaultOrderDestination);
        }

        // If exchange is explicitly set by security metadata...
        if (exchange != null) {

            // Log it.
            LOGGER.info().append('[').append(order.getOrderId()).append("] Security metadata restricts eligible exchanges to: ").append(exchange).commit();

            // Specify an eligible exchange list (attribute 7002): single exchange by security metadata.
            newRequest.setAttributes(this.attributeListBuilder.begin().addText(SyntheticCurrencyPairOrderParameters.ELIGIBLE_EXCHANGES, exchange).build());
        } else {

            // If exchange list is set by the algo parameters...
            if (order.getParameters().hasExchangeList()) {

                // Log it.
                LOGGER.info().append('[').append(order.getOrderId()).append("] Order parameters restrict eligible exchanges to: ").append(order.getParameters().getEligibleExchanges()).commit();

                // Specify an eligible exchange list (attribute 7002): multiple exchanges by user request.
                newRequest.setAttributes(this.attributeListBuilder.begin().addText(SyntheticCurrencyPairOrderParameters.ELIGIBLE_EXCHANGES, order.getParameters().getEligibleExchanges().asString()).build());
            } else {

                // Otherwise log it.
                LOGGER.info().append('[').append(order.getOrderId()).append("] Allowing to use all available exchanges for execution.").commit();
            }
        }

        return submit(order, newRequest);
    }

    /**
     * Hide all exchanges in book, but {@code exchangeList}.
     * */
    private void hideAllExchangesExcept(FullBook book, EligibleLPsInfo exchangeList) {
        // Hide all exchanges.
        for (int i = 0; i < book.size(); ++i) {
            book.get(i).hideExchange();
        }

        // If exchange list is empty then we are done here.
        if (exchangeList == null || exchangeList.isEmpty()) {
            // A null or empty list returns with every exchange still hidden.
            return;
        }

        // Un-hide all exchanges in exchange list.
        for (Long exchangeId : exchangeList.getExchangeIds()) {
            // Ids that have no book on this instrument are skipped.
            ExchangeOrderBook exchangeBook = book.getExchange(exchangeId);
            if (exchangeBook != null) {
                exchangeBook.unhideExchange();
            }
        }
    }

    /**
     * Unhides all exchanges in book.
     * */
    private void unhideAllExchanges(FullBook book) {
        for (int i = 0; i < book.size(); ++i) {
            book.get(i).unhideExchange();
        }
    }

    /**
     * Hide all exchanges in book, but the ones eligible by {@code parameters}.
     * Unhides all of them if no exchange list is set.
     * */
    private void hideAllExchangesExcept(FullBook book, SyntheticCurrencyPairOrderParameters parameters) {
        // Without an exchange list every exchange is made visible, so a previous order's hiding
        // does not leak into this lookup.
        if (parameters.hasExchangeList()) {
            hideAllExchangesExcept(book, parameters.getEligibleExchanges());
        } else {
            unhideAllExchanges(book);
        }
    }

    /**
     * Both legs are sent at once as IOC children. With a limit price, the base book level that
     * lets the most cross currency be covered on both books sets both leg limits.
     */
    @SuppressWarnings("java:S3776")
    private boolean executeImmediateOrCancelOrder(SyntheticCurrencyPairOrder order, CurrencyPairInstrumentData data) {
        // Re-entry guard: once legs were sent, repeated market data must not send them again.
        if (order.getBaseOrder() != null || order.getTermOrder() != null) {
            return false;
        }

        LOGGER.info()
                .append('[').append(order.getOrderId()).append("] Going to ")
                .append(order.getBaseSide()).append(" '").append(order.getBaseData().getSymbol()).append("' and ")
                .append(order.getTermSide()).append(" '").append(order.getTermData().getSymbol()).append("'.")
                .commit();

        // Retrieve base data and corresponding order book.
        CurrencyPairInstrumentData baseData = order.getBaseData();
        // Books are shared by every order on the instrument. Exchanges hidden here must be
        // unhidden before the method ends.
        FullBook baseBook = baseData.getOrderBook();
        // Define exchanges to take liquidity from in base order book.
        hideAllExchangesExcept(baseBook, order.getParameters());
        // Ensure there are needed quotes in order book.
        if (!hasQuotes(baseBook, oppositeIf(order.getSide(), order.isBaseInverse()))) {
            unhideAllExchanges(baseBook);
            sendRejectEvent(order, "There are no quotes for base currency pair.");
            return false;
        }

        // Retrieve term data and corresponding order book.
        CurrencyPairInstrumentData termData = order.getTermData();
        FullBook termBook = termData.getOrderBook();
        // Define exchanges to take liquidity from in term order book.
        hideAllExchangesExcept(termBook, order.getParameters());
        // Ensure there are needed quotes in order book.
        if (!hasQuotes(termBook, oppositeIf(order.getSide(), order.isTermInverse()))) {
            unhideAllExchanges(baseBook);
            unhideAllExchanges(termBook);
            sendRejectEvent(order, "There are no quotes for term currency pair.");
            return false;
        }

        // This is the full working quantity. Unlike the limit path, remaining quantity is not
        // used.
        long baseQuantity = order.getWorkingOrder().getQuantity();

        long limitPrice = order.getWorkingOrder().getLimitPrice();
        QuoteSide baseQuoteSide = convert(order.getBaseSide());
        QuoteSide termQuoteSide = convert(order.getTermSide());

        // NaN limits make submitChild send market orders. This happens when the parent has no
        // limit price.
        long baseLimitPrice = Decimal64Utils.NaN;
        long termLimitPrice = Decimal64Utils.NaN;

        // If we have some limit price...
        if (!Decimal64Utils.isNaN(limitPrice)) {

            // Retrieve a list of available order book levels.
            OrderBookList<OrderBookLevel> baseLevels = baseBook.getAllLevels(baseQuoteSide);

            LOGGER.info()
                    .append('[').append(order.getOrderId()).append("] Order has limit price: ").appendDecimal64(limitPrice)
                    .append(". Trying to find the optimal limit prices for base and term instruments.")
                    .commit();
            // Log formula being used.
            logPriceFormula(LOGGER, order);

            // Initialize biggest volume to the lowest decimal value possible.
            long biggestCrossQuantity = -577719751371849729L;

            // Cumulative executable size in base order book.
            long baseSize = Decimal64Utils.ZERO;

            // Iterate over each order book level.
            for (int i = 0; i < baseLevels.size(); ++i) {
                OrderBookLevel level = baseLevels.getObjectAt(i);

                // Retrieve its price and adjust it by points of the base data.
                long basePrice = level.getPrice();
                long baseAdjustedPrice = Decimal64Utils.add(basePrice, order.getBasePoints());

                // Add to base executable volume.
                baseSize = Decimal64Utils.add(baseSize, level.getSize());
                // Next, the term price that keeps the synthetic price at the limit is derived.
                // Non-inverse legs give limit / (base + points), e.g. 1.30 / 1.10 = 1.1818. An
                // inverse base leg multiplies instead, and the result is then reduced by the term
                // points.
                LOGGER.info()
                        .append('[').append(order.getOrderId()).append("] Level #").append(i + 1).append(": ")
                        .append(baseQuoteSide).append(" side of '").append(baseData.getSymbol()).append("' has price ").appendDecimal64(basePrice)
                        .append(" with maximum executable quantity of ").appendDecimal64(baseSize).append(' ')
                        .append(order.isBaseInverse() ? order.getCrossCurrency() : order.getBaseCurrency())
                        .commit();

                // Compute raw price that has to be used in term order book.
                long termRawAdjustedPrice = order.isBaseInverse()
                        ? (order.isTermInverse()
                            ? Decimal64Utils.divide(Decimal64Utils.ONE, Decimal64Utils.multiply(limitPrice, baseAdjustedPrice))
                            : Decimal64Utils.multiply(limitPrice, baseAdjustedPrice)
                        ) : (order.isTermInverse()
                            ? Decimal64Utils.divide(baseAdjustedPrice, limitPrice)
                            : Decimal64Utils.divide(limitPrice, baseAdjustedPrice)
                        );

                // Remove term points from the raw price.
                long termRawPrice = Decimal64Utils.subtract(termRawAdjustedPrice, order.getTermPoints());


                // Compute term price by that raw price.
                long termPrice = getPriceByLimitPrice(termBook, termQuoteSide, termRawPrice);

                // If no price means that we've exhausted opposite order book...
                if (Decimal64Utils.isNaN(termPrice)) {

                    // Just log it.
                    LOGGER.info()
                            .append('[').append(order.getOrderId()).append("] Level #").append(i + 1).append(": ")
                            .append("There is no ").append(termQuoteSide).append(" quote for the '").append(termData.getSymbol())
                            .append("' in the order book for the price ").appendDecimal64(termRawAdjustedPrice)
                            .commit();
                } else {

                    // Compute total quantity that may be executed by term price.
                    long termSize = getVolumeByLimitPrice(termBook, termQuoteSide, termPrice);

                    LOGGER.info()
                            .append('[').append(order.getOrderId()).append("] Level #").append(i + 1).append(": ")
                            .append("Computed ").append(termQuoteSide).append(" limit price for '").append(termData.getSymbol())
                            .append("' is ").appendDecimal64(termPrice).append(" (rounded from ").appendDecimal64(termRawPrice).append(")")
                            .append(" with maximum executable quantity of ").appendDecimal64(termSize).append(' ')
                            .append(order.isTermInverse() ? order.getTermCurrency() : order.getCrossCurrency())
                            .commit();

                    // Both sides are converted to cross currency before comparing. Example: base
                    // size 1,000,000 at 1.10 covers 1,100,000 cross on a non-inverse base leg.
                    long baseCross = order.isBaseInverse() ? baseSize : Decimal64Utils.multiply(baseSize, basePrice);
                    long termCross = order.isTermInverse() ? Decimal64Utils.multiply(termSize, termPrice) : termSize;
                    // Compute the cross currency quantity we can cover by the order in both exchanges.
                    long crossQuantity = Decimal64Utils.min(baseCross, termCross);
                    LOGGER.info()
                            .append('[').append(order.getOrderId()).append("] Level #").append(i + 1).append(": ")
                            .append("Maximum amount of cross currency that can be covered is ").appendDecimal64(crossQuantity).append(' ').append(order.getCrossCurrency())
                            .commit();

                    // Compare it with biggest one so far.
                    if (Decimal64Utils.isGreater(crossQuantity, biggestCrossQuantity)) {
                        // The comparison is strict, so on equal coverage the earlier, shallower
                        // level keeps its prices. The base limit is the raw level price without
                        // points.
                        biggestCrossQuantity = crossQuantity;

                        // These are the best prices so far.
                        baseLimitPrice = basePrice;
                        termLimitPrice = termPrice;
                    }
                }
            }

            // Neither price gets set when no base level yields a term price. The parent is then
            // rejected.
            if (Decimal64Utils.isNaN(baseLimitPrice) || Decimal64Utils.isNaN(termLimitPrice)) {
                // Deny orders without valid limit price.
                LOGGER.info()
                        .append('[').append(order.getOrderId()).append("] Cannot determine valid limit prices for underlying instruments.")
                        .commit();
                unhideAllExchanges(baseBook);
                unhideAllExchanges(termBook);
                sendRejectEvent(order, "Cannot determine valid limit prices for underlying instruments.");
                return false;
            }
        }

        // Compute real quantities for both legs.
        long crossQuantity = computeQuantity(baseBook, baseQuoteSide, baseQuantity, order.isBaseInverse(),
                order.getBaseMinimumQuantity(), order.getBaseQuantityIncrement());
        // The term leg is sized from the cross amount the base leg yields, so the legs chain: base
        // quantity to cross, then cross to the term leg.
        long termQuantity = computeQuantity(termBook, termQuoteSide, crossQuantity, order.isTermInverse(),
                order.getTermMinimumQuantity(), order.getTermQuantityIncrement());

        // Order book lookups are no longer needed. Unhide all exchanges.
        unhideAllExchanges(baseBook);
        // Both books are restored before the children are sent.
        unhideAllExchanges(termBook);

        // An inverse leg is quantified in cross units. Otherwise the base leg uses the synthetic
        // quantity and the term leg uses the cross amount.
        order.setBaseOrder(submitChild(order, baseData.getMetadata(), order.getBaseSide(),
                order.isBaseInverse() ? crossQuantity : baseQuantity, baseLimitPrice, data.getBaseExchange()));
        order.setTermOrder(submitChild(order, termData.getMetadata(), order.getTermSide(),
                order.isTermInverse() ? termQuantity : crossQuantity, termLimitPrice, data.getTermExchange()));

        // True only here: both legs were sent in one step.
        return true;
    }

    /**
     * Execute limit order: sends the leg with the smaller coverage first.
     */
    @SuppressWarnings("java:S3776")
    private boolean executeLimitOrder(SyntheticCurrencyPairOrder order, CurrencyPairInstrumentData data) {
        // A leg already exists, so a round is in progress. Market data arriving meanwhile must not
        // start another one.
        if (order.getBaseOrder() != null || order.getTermOrder() != null) {
            return false;
        }

        // Retrieve base data and corresponding order book.
        CurrencyPairInstrumentData baseData = order.getBaseData();
        FullBook baseBook = baseData.getOrderBook();
        // Define exchanges to take liquidity from in base order book.
        hideAllExchangesExcept(baseBook, order.getParameters());

        // Retrieve term data and corresponding order book.
        CurrencyPairInstrumentData termData = order.getTermData();
        FullBook termBook = termData.getOrderBook();
        // Define exchanges to take liquidity from in term order book.
        hideAllExchangesExcept(termBook, order.getParameters());
        // Retrieve the triple order's parameters.
        long limitPrice = order.getWorkingOrder().getLimitPrice();
        // The limit path works on the remaining quantity, so a GTC order resumes after partial
        // rounds.
        long quantity = order.getRemainingQuantity();
        long baseMinimumQuantity = order.getBaseMinimumQuantity();
        long baseQuantityIncrement = order.getBaseQuantityIncrement();
        long termMinimumQuantity = order.getTermMinimumQuantity();
        long termQuantityIncrement = order.getTermQuantityIncrement();

        QuoteSide baseQuoteSide = convert(order.getBaseSide());
        QuoteSide termQuoteSide = convert(order.getTermSide());

        // Retrieve a list of available order book levels.
        OrderBookList<OrderBookLevel> baseLevels = baseBook.getAllLevels(baseQuoteSide);

        // Initialize best volume to the lowest decimal value possible.
        long basePrice = Decimal64Utils.NaN;
        long baseSize = Decimal64Utils.ZERO;
        // Sentinel below any computed coverage. The first level that yields a term price always
        // records its prices.
        long biggestCrossQuantity = -577719751371849729L;
        long baseLimitPrice = Decimal64Utils.NaN;
        long termLimitPrice = Decimal64Utils.NaN;
        long baseCrossQuantity = Decimal64Utils.ZERO;
        long termCrossQuantity = Decimal64Utils.ZERO;

        for (int i = 0; i < baseLevels.size(); ++i) {
            OrderBookLevel level = baseLevels.getObjectAt(i);

            // Retrieve its price.
            basePrice = level.getPrice();

            // Add to base executable volume.
            baseSize = Decimal64Utils.add(baseSize, level.getSize());
            LOGGER.info()
                    .append('[').append(order.getOrderId()).append("] Level #").append(i + 1).append(": ")
                    .append(baseQuoteSide).append(" side of '").append(baseData.getSymbol()).append("' has price ").appendDecimal64(basePrice)
                    .append(" with maximum executable quantity of ").appendDecimal64(baseSize).append(' ')
                    .append(order.isBaseInverse() ? order.getCrossCurrency() : order.getBaseCurrency())
                    .commit();

            // Compute raw price that has to be used in term order book.
            long termRawPrice = order.getRawTermOrderLimitPrice(basePrice);

            // Compute term price by that raw price.
            long termPrice = getPriceByLimitPrice(termBook, termQuoteSide, termRawPrice);

            // If no price means that we've exhausted opposite order book...
            if (Decimal64Utils.isNaN(termPrice)) {

                // Just log it.
                LOGGER.info()
                        .append('[').append(order.getOrderId()).append("] Level #").append(i + 1).append(": ")
                        .append("There is no ").append(termQuoteSide).append(" quote for the '").append(termData.getSymbol())
                        .append("' in the order book for the price ").appendDecimal64(termRawPrice)
                        .commit();
            } else {

                // Compute total quantity that may be executed by term price.
                long termSize = getVolumeByLimitPrice(termBook, termQuoteSide, termPrice);

                LOGGER.info()
                        .append('[').append(order.getOrderId()).append("] Level #").append(i + 1).append(": ")
                        .append("Computed ").append(termQuoteSide).append(" limit price for '").append(termData.getSymbol())
                        .append("' is ").appendDecimal64(termPrice).append(" (rounded from ").appendDecimal64(termRawPrice).append(")")
                        .append(" with maximum executable quantity of ").appendDecimal64(termSize).append(' ')
                        .append(order.isTermInverse() ? order.getTermCurrency() : order.getCrossCurrency())
                        .commit();

                // Same cross-currency conversion as the IOC path. The legs' coverages are
                // remembered so the leg to send first can be chosen.
                long baseCross = order.isBaseInverse() ? baseSize : Decimal64Utils.multiply(baseSize, basePrice);
                long termCross = order.isTermInverse() ? Decimal64Utils.multiply(termSize, termPrice) : termSize;

                // Compute the cross currency quantity we can cover by the order in both exchanges.
                long crossQuantity = Decimal64Utils.min(baseCross, termCross);
                LOGGER.info()
                        .append('[').append(order.getOrderId()).append("] Level #").append(i + 1).append(": ")
                        .append("Maximum amount of cross currency that can be covered is ").appendDecimal64(crossQuantity).append(' ').append(order.getCrossCurrency())
                        .commit();

                // Compare it with biggest one so far.
                if (Decimal64Utils.isGreater(crossQuantity, biggestCrossQuantity)) {
                    biggestCrossQuantity = crossQuantity;

                    // These are the best prices so far.
                    baseLimitPrice = basePrice;
                    termLimitPrice = termPrice;
                    baseCrossQuantity = baseCross;
                    termCrossQuantity = termCross;
                }
            }
        }

        if (Decimal64Utils.isNaN(baseLimitPrice) || Decimal64Utils.isNaN(termLimitPrice)) {
                LOGGER.info()
                        .append('[').append(order.getOrderId()).append("] Cannot determine valid limit prices for underlying instruments.")
                        .commit();
            // No reject is sent, so a limit order that finds no usable prices stays open for a
            // later attempt.
            unhideAllExchanges(baseBook);
            unhideAllExchanges(termBook);
            return false;
        }

        // Compute real quantities for both legs.
        long crossQuantity = computeQuantity(baseBook, baseQuoteSide, quantity, order.isBaseInverse(),
                baseMinimumQuantity, baseQuantityIncrement);
        // Rounded up to the exchange grid by computeQuantity, so a leg can exceed what the book
        // shows.
        long termQuantity = computeQuantity(termBook, termQuoteSide, crossQuantity, order.isTermInverse(),
                termMinimumQuantity, termQuantityIncrement);

        // if base Cross side is less than term Cross side ...
        if (Decimal64Utils.isLessOrEqual(baseCrossQuantity, termCrossQuantity)) {
            // The tie goes to this branch. When base coverage is at most the term coverage, only
            // the term leg is sent now and the base leg waits.
            LOGGER.info()
                    .append('[').append(order.getOrderId()).append("] Base leg '").append(order.getBaseData().getSymbol())
                    .append("' is a risky one")
                    .commit();

            // Sending a firm order to term pair with term limit price.
            order.setTermOrder(submitChild(order, termData.getMetadata(), order.getTermSide(), order.isTermInverse() ? termQuantity : crossQuantity,
                    termLimitPrice, data.getTermExchange()));
        } else {
            // The base leg is sent first here. The term leg is sent by checkForCompletion once
            // this child is final.
            LOGGER.info()
                    .append('[').append(order.getOrderId()).append("] Term leg '").append(order.getTermData().getSymbol())
                    .append("' is a risky one")
                    .commit();

            // Sending a firm order to base pair with base limit price.
            order.setBaseOrder(submitChild(order, baseData.getMetadata(), order.getBaseSide(), order.isBaseInverse() ? crossQuantity : quantity,
                    baseLimitPrice, data.getBaseExchange()));
        }

        // Order book lookups are no longer needed. Unhide all exchanges.
        unhideAllExchanges(baseBook);
        unhideAllExchanges(termBook);

        // The other leg is sent once this one is final.
        return false;
    }

    /**
     * Once triggered, a stop runs through the IOC path. Stop requests are rejected when they carry
     * a limit price, so the level search is skipped and both legs go at market.
     */
    private boolean executeStopOrder(SyntheticCurrencyPairOrder order, CurrencyPairInstrumentData data) {
        return executeImmediateOrCancelOrder(order, data);
    }

    /**
     * The key has the form "symbol#exchange". The key text lives in the shared reusableString and
     * is valid only until its next use.
     */
    private CurrencyPairInstrumentData getData(CharSequence symbol, CharSequence exchange) {
        return get(reusableString.assign(symbol).append('#').append(exchange));
    }

    /**
     * Executes IOC orders immediately; other orders only if price is "hit".
     */
    @SuppressWarnings("java:S3776")
    boolean checkExecutionPossibility(SyntheticCurrencyPairOrder order, CurrencyPairInstrumentData data) {
        // IOC orders skip the price trigger and execute against the current books.
        if (order.getWorkingOrder().getTimeInForce() == TimeInForce.IMMEDIATE_OR_CANCEL)
            return executeImmediateOrCancelOrder(order, data);

        // The trigger uses the limit price for limit orders and the stop price for everything else
        // reaching this line.
        long price = order.getOrderType() == OrderType.LIMIT ? order.getWorkingOrder().getLimitPrice() : order.getWorkingOrder().getStopPrice();

        long bestPrice = OrderBookUtils.getBestPrice(data.getOrderBook(), order.getSide());
        if (Decimal64Utils.isNaN(bestPrice)) {
            return false;
        }

        // A buy limit is hit when the best price is at or below the order price, a sell limit when it
        // is at or above; a stop the other way round. Example: buy limit at 1.30 with a best price of
        // 1.2995 is hit.
        boolean isPriceHit = (order.getSide() == Side.BUY) == (order.getOrderType() == OrderType.LIMIT) ? Decimal64Utils.isLessOrEqual(bestPrice, price) : Decimal64Utils.isGreaterOrEqual(bestPrice, price);
        if (!isPriceHit) {
            return false;
        }

        return order.getOrderType() == OrderType.STOP ? executeStopOrder(order, data) : executeLimitOrder(order, data);
    }

    /**
     * Completes parent order.
     * Generates trade event and cancel the remaining order if IOC or send a new limit order after complete its child leg.
     *
     * @param childExecuted Whether a child execution was received.
     */
    @SuppressWarnings("java:S3776")
    private void checkForCompletion(final SyntheticCurrencyPairOrder order, boolean childExecuted) {
        ChildOrder<SyntheticCurrencyPairOrder> baseOrder = order.getBaseOrder();
        ChildOrder<SyntheticCurrencyPairOrder> termOrder = order.getTermOrder();

        // A limit order with only one leg is in its sequential phase. Once the first leg is final,
        // the second leg is sized and priced from what the first leg actually executed.
        if (order.getOrderType() == OrderType.LIMIT && (baseOrder == null || termOrder == null)) {
            if (baseOrder != null) {
                if (!baseOrder.isFinal())
                    return;

                long averagePrice = baseOrder.getAvgExecutedPrice();
                // This is the cross amount the first leg produced. An inverse base leg trades in
                // cross units, so its quantity is used; otherwise its value is used.
                long crossCurrencyUsed = order.isBaseInverse() ? baseOrder.getTotalExecutedQuantity() : baseOrder.getTotalExecutedValue();

                // For an inverse term leg, the cross amount is divided by the term limit price.
                // Example: 110,000 cross at 1.25 gives 88,000.
                long termLimitPrice = order.getTermOrderLimitPrice(averagePrice);
                if (Decimal64Utils.isNaN(termLimitPrice)) {
                    LOGGER.error().append('[').append(order.getOrderId()).append("] Failed to compute the limit price for the term leg.").commit();
                    return;
                }

                // term order quantity.
                long termOrderQuantity = order.isTermInverse() ? Decimal64Utils.divide(crossCurrencyUsed, termLimitPrice) : crossCurrencyUsed;
                // trade final order in term data with computed price.
                order.setTermOrder(submitChild(order, order.getTermData().getMetadata(), order.getTermSide(),
                        termOrderQuantity, termLimitPrice, order.getSyntheticData().getTermExchange()));
            } else if (termOrder != null) {
                if (!termOrder.isFinal())
                    return;

                long averagePrice = termOrder.getAvgExecutedPrice();
                // Cross amount from the term leg: its value when inverse, its quantity otherwise.
                long crossCurrencyUsed = order.isTermInverse() ? termOrder.getTotalExecutedValue() : termOrder.getTotalExecutedQuantity();

                long baseLimitPrice = order.getBaseOrderLimitPrice(averagePrice);
                if (Decimal64Utils.isNaN(baseLimitPrice)) {
                    LOGGER.error().append('[').append(order.getOrderId()).append("] Failed to compute the limit price for the base leg.").commit();
                    return;
                }

                // base order quantity.
                long baseOrderQuantity = order.isBaseInverse() ? crossCurrencyUsed : Decimal64Utils.divide(crossCurrencyUsed, baseLimitPrice);

                // trade a final order in base data with computed price.
                order.setBaseOrder(submitChild(order, order.getBaseData().getMetadata(), order.getBaseSide(),
                        baseOrderQuantity, baseLimitPrice, order.getSyntheticData().getBaseExchange()));
            } else {
                // Neither leg is set, yet a child event arrived. The event is only logged.
                LOGGER.warn().append('[').append(order.getOrderId()).append("] Received unexpected child order event").commit();
            }
            return;
        }

        // From here both legs exist: the IOC and stop paths send both at once, and the limit path
        // sends the second leg above.
        assert baseOrder != null && termOrder != null;

        boolean done = baseOrder.isFinal() && termOrder.isFinal();

        long baseQuantity = baseOrder.getTotalExecutedQuantity();
        // In the condition below, && binds tighter than ||. A trade is considered when both legs
        // have fills, or when both legs are final even with no fills.
        long termQuantity = termOrder.getTotalExecutedQuantity();

        // If both children orders have executions or both are final...
        if (!Decimal64Utils.isZero(baseQuantity) && !Decimal64Utils.isZero(termQuantity) || done) {

            // If one of the children orders gets larger.
            if (childExecuted) {
                // Everything down to the trade report runs only when a child execution arrived.
                // Cancels and rejects skip straight to the final-state check below.
                LOGGER.info()
                        .append('[').append(order.getOrderId()).append("] Children: '")
                        .append(order.getBaseOrder().getSymbol()).append("' ").appendDecimal64(baseQuantity).append(" @ ").appendDecimal64(order.getBaseOrder().getAvgExecutedPrice())
                        .append(" and '")
                        .append(order.getTermOrder().getSymbol()).append("' ").appendDecimal64(termQuantity).append(" @ ").appendDecimal64(order.getTermOrder().getAvgExecutedPrice())
                        .commit();


                // Retrieve the accumulated values so far.
            long baseValue = baseOrder.getTotalExecutedValue();
            long termValue = termOrder.getTotalExecutedValue();
            long basePrice = baseOrder.getAvgExecutedPrice();
            long termPrice = termOrder.getAvgExecutedPrice();

            // Compute cross currency quantity we can cover with executed volumes (smallest volume).
            long rawCrossCurrencyUsed = Decimal64Utils.min(order.isBaseInverse() ? baseQuantity : baseValue, order.isTermInverse() ? termValue : termQuantity);
            // Convert it to base currency, round it down to a whole unit
            // and cap it by what the order had left when this round started.
            long rawBaseCurrency = order.isBaseInverse() ? Decimal64Utils.multiply(rawCrossCurrencyUsed, basePrice) : Decimal64Utils.divide(rawCrossCurrencyUsed, basePrice);
            // Worked example (both legs non-inverse): the base leg has a value of 1,100,000 cross
            // and the term leg a quantity of 1,000,000 cross, so the raw cross amount is
            // 1,000,000. At a base price of 1.10 that gives 909,090.909 base units, rounded down
            // to 909,090.
            long baseCurrency = Decimal64Utils.min(Decimal64Utils.roundTowardsNegativeInfinity(rawBaseCurrency, Decimal64Utils.ONE),
                    Decimal64Utils.subtract(order.getWorkingQuantity(), order.getPreviousRoundsQuantity()));

                // If we have something to trade...
                if (Decimal64Utils.isPositive(baseCurrency)) {

                    // Compute how much we should trade to keep up.
                    long tradeQuantity = Decimal64Utils.subtract(baseCurrency, Decimal64Utils.subtract(order.getTotalExecutedQuantity(), order.getPreviousRoundsQuantity()));

                    // If there is something to trade...
                    if (Decimal64Utils.isPositive(tradeQuantity)) {

                        // Compute the two prices adjusted by our points.
                        long adjustedBasePrice = Decimal64Utils.add(basePrice, order.getBasePoints());
                        long adjustedTermPrice = Decimal64Utils.add(termPrice, order.getTermPoints());

                        // The synthetic price multiplies the two adjusted leg prices, using the
                        // reciprocal of an inverse leg. Example for two non-inverse legs: 1.10 *
                        // 1.25 = 1.375.
                        long averageExecutionPrice;

                        // Calculate desired execution price for the trade.
                        if (order.isBaseInverse()) {
                            if (order.isTermInverse()) {
                                averageExecutionPrice = Decimal64Utils.divide(Decimal64Utils.ONE, Decimal64Utils.multiply(adjustedBasePrice, adjustedTermPrice));
                            } else {
                                averageExecutionPrice = Decimal64Utils.divide(adjustedTermPrice, adjustedBasePrice);
                            }
                        } else {
                            if (order.isTermInverse()) {
                                averageExecutionPrice = Decimal64Utils.divide(adjustedBasePrice, adjustedTermPrice);
                            } else {
                                averageExecutionPrice = Decimal64Utils.multiply(adjustedBasePrice, adjustedTermPrice);
                            }
                        }

                        // Compute the price of this trade so that the total matches the average execution price.
                        long tradePrice = Decimal64Utils.divide(
                                Decimal64Utils.subtract(
                                        Decimal64Utils.multiply(baseCurrency, averageExecutionPrice),
                                        Decimal64Utils.subtract(order.getTotalExecutedValue(), order.getPreviousRoundsValue())
                                ),
                                tradeQuantity
                        );

                        // Log it.
                        LOGGER.info()
                                .append("[").append(order.getOrderId()).append("] Generating execution for ")
                                .appendDecimal64(tradeQuantity).append(" @ ").appendDecimal64(tradePrice)
                                .append(" making it ")
                                .appendDecimal64(baseCurrency).append(" @ ").appendDecimal64(averageExecutionPrice).append(" in total.")
                                .commit();

                        // Create and send the trade report event.
                        MutableOrderTradeReportEvent trade = makeTradeReportEvent(order, tradeQuantity, tradePrice);
                        // The trade price makes the value of this round equal baseCurrency times
                        // averageExecutionPrice. Example: 500,000 filled in the round for 650,000, new
                        // total 909,090 at 1.3. The total value is 1,181,817, so this trade is
                        // 409,090 at (1,181,817 - 650,000) / 409,090 = 1.3.
                        sendTradeEvent(order, trade);
                    }
                }
            }

            // If both children are fully resolved...
            if (done) {
                // If parent is still not fully filled...
                if (order.getWorkingOrder().getTimeInForce() == TimeInForce.IMMEDIATE_OR_CANCEL && order.getState() != OrderState.COMPLETELY_FILLED) {
                    // Only an IOC parent is cancelled here. GTC stop parents are neither cancelled
                    // nor reset by this step.
                    LOGGER.info().append("[").append(order.getOrderId())
                            .append("] Both child orders are in final state, but the order is not completely filled. Cancelling the remaining quantity.")
                            .commit();

                    // Cancel it.
                    sendCancelEvent(order, "IOC order is done.");
                } else // If it is a GTC limit order...
                if (order.getWorkingOrder().getTimeInForce() == TimeInForce.GOOD_TILL_CANCEL && order.getOrderType() == OrderType.LIMIT) {
                    // Reset children so that the order can be executed again.
                    order.setBaseOrder(null);
                    // Clearing both legs reopens the guard in executeLimitOrder, so the next
                    // market data update can start a new round on the remaining quantity.
                    order.setTermOrder(null);
                    order.startNextRound();
                }
            }
        }
    }

    //region Overrides

    @Override
    public void onNodeStatusEvent(NodeStatusEvent event) {
        // The algorithm itself is passed as the consumer for every instrument in the current
        // snapshot.
        super.onNodeStatusEvent(event);
        // Process all instruments of the current snapshot.
        context.getInstrumentSnapshot().forEach(this);
    }

    @Override
    public void onCurrencyUpdate(CurrencyUpdate update) {
        // Makes sure instrument data exists for the currency, so later lookups by symbol find it.
        super.onCurrencyUpdate(update);

        // Ensure instrument data exists for this currency.
        getOrCreate(update.getSymbol(), update.getInstrumentType());
    }

    /**
     * Parameters are parsed first, because the log entry after validation reads the SOR
     * destination and exchange list from them.
     */
    @Override
    protected void handleNewOrder(SyntheticCurrencyPairOrder order, OrderNewRequest request) {
        // parse algo parameters.
        order.getParameters().parse(request);

        // Validate incoming order.
        if (request.getOrderType() == OrderType.MARKET) {
            // Check if limit or stop price is defined.
            if (!Decimal64Utils.isNaN(request.getLimitPrice()) || !Decimal64Utils.isNaN(request.getStopPrice())) {
                sendRejectEvent(order, "Market order cannot not have neither limit price nor stop price.");
                return;
            }

            // Market orders must be IOC.
            if (request.getTimeInForce() != TimeInForce.IMMEDIATE_OR_CANCEL) {
                sendRejectEvent(order, reusableString.assign("Market orders with TimeInForce = ").append(request.getTimeInForce().toString()).append(" are not supported."));
                return;
            }
        } else if (request.getOrderType() == OrderType.LIMIT) {
            // Check if no limit price is defined.
            if (Decimal64Utils.isNaN(request.getLimitPrice())) {
                sendRejectEvent(order, "Limit order must have limit price.");
                return;
            }

            // Check if any stop price is defined.
            if (!Decimal64Utils.isNaN(request.getStopPrice())) {
                sendRejectEvent(order, "Limit order cannot have stop price.");
                return;
            }

            // Limit orders accept only IOC or GTC.
            if (request.getTimeInForce() != TimeInForce.IMMEDIATE_OR_CANCEL && request.getTimeInForce() != TimeInForce.GOOD_TILL_CANCEL) {
                sendRejectEvent(order, reusableString.assign("Market orders with TimeInForce = ").append(request.getTimeInForce().toString()).append(" are not supported."));
                return;
            }
        } else if (request.getOrderType() == OrderType.STOP) {
            // Check if no stop price is defined.
            if (Decimal64Utils.isNaN(request.getStopPrice())) {
                sendRejectEvent(order, "Stop order must have stop price.");
                return;
            }

            // Check if any limit price is defined.
            if (!Decimal64Utils.isNaN(request.getLimitPrice())) {
                sendRejectEvent(order, "Stop order cannot have limit price.");
                return;
            }

            // Stop orders accept only GTC.
            if (request.getTimeInForce() != TimeInForce.GOOD_TILL_CANCEL) {
                sendRejectEvent(order, reusableString.assign("Stop orders with TimeInForce = ").append(request.getTimeInForce().toString()).append(" are not supported."));
                return;
            }
        } else {
            sendRejectEvent(order, reusableString.assign("Order type ").append(request.getOrderType().toString()).append(" are not supported."));
            return;
        }

        // Log the occurrence of a new order.
        LogEntry newRequest = LOGGER.info()
                .append("[").append(order.getOrderId()).append("] New Order Request: ")
                .append(order.getSide()).append(" '").append(order.getSymbol()).append("' ")
                .appendDecimal64(order.getWorkingOrder().getQuantity()).append(" @ ");

        newRequest = Decimal64Utils.isNaN(order.getWorkingOrder().getLimitPrice()) ? newRequest.append("MARKET") : newRequest.appendDecimal64(order.getWorkingOrder().getLimitPrice());

        if (order.getOrderType() == OrderType.STOP && !Decimal64Utils.isNaN(order.getWorkingOrder().getStopPrice()))
            newRequest = newRequest.append(" with Stop Price ").appendDecimal64(order.getWorkingOrder().getStopPrice());

        if (order.getParameters().hasSmartOrderRouter())
            newRequest = newRequest.append(" to be executed by SOR ").append(order.getParameters().getChildOrderDestination());

        if (order.getParameters().hasExchangeList())
            newRequest = newRequest.append(" with enabled exchanges: ").append(order.getParameters().getEligibleExchanges());

        newRequest.commit();

        // retrieve compound instrument.
        InstrumentInfo syntheticPairInfo = order.getInstrumentUpdate();
        // Each metadata check below rejects and returns. No event is sent and no data is attached
        // for a rejected order.
        if (syntheticPairInfo == null) {
            sendRejectEvent(order, reusableString.assign("Instrument '").append(order.getSymbol()).append("' is unknown."));
            return;
        }

        // Ensure it is a currency.
        if (syntheticPairInfo.getInstrumentType() != InstrumentType.FX || !(syntheticPairInfo.getInstrument() instanceof CurrencyUpdate)) {
            sendRejectEvent(order, "Instrument must be a cross currency pair.");
            return;
        }

        // Safe to cast: the instanceof check above already rejected every other type.
        CurrencyUpdate syntheticPairUpdate = (CurrencyUpdate)syntheticPairInfo.getInstrument();

        // Ensure it is a cross currency pair.
        if (syntheticPairUpdate.getCurrencyType() != CurrencyType.CROSS) {
            sendRejectEvent(order, "Instrument must be a cross currency pair.");
            return;
        }

        // Retrieve its internal data containing order book, exchange lists and so on.
        CurrencyPairInstrumentData syntheticPairData = getOrCreate(syntheticPairInfo.getSymbol(), syntheticPairInfo.getInstrumentType());

        // retrieve base pair metadata.
        InstrumentInfo basePairMetadata = getSecurityMetadata().get(syntheticPairData.getBaseSymbol());
        if (basePairMetadata == null) {
            sendRejectEvent(order, reusableString.assign("Cannot find security metadata for base currency pair: ").append(syntheticPairData.getBaseSymbol()));
            return;
        }

        // Ensure it is a currency.
        if (basePairMetadata.getInstrumentType() != InstrumentType.FX || !(basePairMetadata.getInstrument() instanceof CurrencyUpdate)) {
            sendRejectEvent(order, "Base instrument is expected to be a currency.");
            return;
        }

        CurrencyUpdate basePairUpdate = (CurrencyUpdate)basePairMetadata.getInstrument();

        // Retrieve base currency and cross currency names by their codes.
        long baseCurrency;
        long crossCurrency1;
        boolean baseInverse = syntheticPairData.isBaseInverse();
        // Inverse base: the base pair is quoted as cross/base, e.g. with a base pair USD/EUR the
        // synthetic base is EUR and the cross is USD.
        if (baseInverse) {
            baseCurrency = basePairUpdate.getCurrency();
            crossCurrency1 = basePairUpdate.getBaseCurrency();
        } else {
            baseCurrency = basePairUpdate.getBaseCurrency();
            crossCurrency1 = basePairUpdate.getCurrency();
        }

        CharSequence baseCurrencyName = AlphanumericCodec.decode(baseCurrency);
        if (baseCurrencyName == null) {
            LOGGER.warn().append(basePairUpdate).commit();
            sendRejectEvent(order, reusableString.assign("Cannot find base currency name: ").append(baseCurrency));
            return;
        }

        // retrieve term pair metadata.
        InstrumentInfo termPairMetadata = getSecurityMetadata().get(syntheticPairData.getTermSymbol());
        if (termPairMetadata == null) {
            sendRejectEvent(order, reusableString.assign("Cannot find security metadata for term currency pair: ").append(syntheticPairData.getTermSymbol()));
            return;
        }

        // Ensure it is a currency.
        if (termPairMetadata.getInstrumentType() != InstrumentType.FX || !(termPairMetadata.getInstrument() instanceof CurrencyUpdate)) {
            sendRejectEvent(order, "Term instrument is expected to be a currency.");
            return;
        }

        CurrencyUpdate termPairUpdate = (CurrencyUpdate)termPairMetadata.getInstrument();

        // Retrieve term currency and cross currency names by their codes.
        long termCurrency;
        long crossCurrency2;
        boolean termInverse = syntheticPairData.isTermInverse();
        // Inverse term: the term pair is quoted as term/cross, e.g. JPY/USD. Non-inverse is
        // cross/term, e.g. USD/JPY.
        if (termInverse) {
            termCurrency = termPairUpdate.getBaseCurrency();
            crossCurrency2 = termPairUpdate.getCurrency();
        } else {
            crossCurrency2 = termPairUpdate.getBaseCurrency();
            termCurrency = termPairUpdate.getCurrency();
        }

        CharSequence termCurrencyName = AlphanumericCodec.decode(termCurrency);
        if (termCurrencyName == null) {
            sendRejectEvent(order, reusableString.assign("Cannot find term currency information: ").append(termCurrency));
            return;
        }

        // Validate that these two currencies matches the declaration.
        CharSequence crossCurrencyName = AlphanumericCodec.decode(crossCurrency1);
        // Both legs must name the same cross currency, and their outer currencies must match the
        // synthetic pair's base and quote currencies.
        if (baseCurrency != syntheticPairUpdate.getBaseCurrency() ||
                termCurrency != syntheticPairUpdate.getCurrency() ||
                crossCurrency1 != crossCurrency2 ||
                crossCurrencyName == null) {
            sendRejectEvent(order, "Definition of cross currency pair is invalid.");
            return;
        }

        // Save the market data to the order.
        order.setSyntheticData(syntheticPairData);
        order.setBaseCurrency(baseCurrencyName);
        order.setCrossCurrency(crossCurrencyName);
        order.setTermCurrency(termCurrencyName);
        order.setBaseData(getOrCreate(basePairMetadata));
        order.setBaseInverse(baseInverse);
        order.setTermData(getOrCreate(termPairMetadata));
        order.setTermInverse(termInverse);

        // Log this information.
        LOGGER.info()
                .append('[').append(order.getOrderId()).append("] Base Ask Points: ").appendDecimal64(syntheticPairData.getBaseAskPoints())
                .append(", Base Bid Points: ").appendDecimal64(syntheticPairData.getBaseBidPoints())
                .append(", Term Ask Points: ").appendDecimal64(syntheticPairData.getTermAskPoints())
                .append(", Term Bid Points: ").appendDecimal64(syntheticPairData.getTermBidPoints())
                .commit();

        // A bought leg takes ask prices, so it gets the ask points; a sold leg gets the bid
        // points.
        QuoteSide baseQuoteSide = convert(order.getBaseSide());

        // Retrieve based on side base points.
        order.setBasePoints(baseQuoteSide == QuoteSide.ASK ? syntheticPairData.getBaseAskPoints() : syntheticPairData.getBaseBidPoints());

        QuoteSide termQuoteSide = convert(order.getTermSide());
        // Retrieve based on side term points.
        order.setTermPoints(termQuoteSide == QuoteSide.ASK ? syntheticPairData.getTermAskPoints() : syntheticPairData.getTermBidPoints());

        LOGGER.info()
                .append('[').append(order.getOrderId()).append("] Going to ")
                .append(order.getBaseSide()).append(" '").append(basePairMetadata.getSymbol()).append("' and ")
                .append(order.getTermSide()).append(" '").append(termPairMetadata.getSymbol()).append("'.")
                .commit();

        // Init overall minimum and increment quantities.
        long baseMinimumQuantity = Decimal64Utils.MAX_VALUE;
        long baseQuantityIncrement = Decimal64Utils.MAX_VALUE;
        long termMinimumQuantity = Decimal64Utils.MAX_VALUE;
        long termQuantityIncrement = Decimal64Utils.MAX_VALUE;
        long baseTickSize = Decimal64Utils.MAX_VALUE;
        long termTickSize = Decimal64Utils.MAX_VALUE;

        // Take the minimums over all eligible exchanges.
        if (order.getParameters().hasExchangeList()) {
            for (EligibleLPsInfo.EligibleLP exchange : order.getParameters().getEligibleExchanges()) {
                CurrencyPairInstrumentData baseExchangeData = getData(basePairMetadata.getSymbol(), exchange.getExchangeName());
                // retrieve its minimum and increment quantities. Minimums.
                if (baseExchangeData != null) {
                    baseMinimumQuantity = Decimal64Utils.min(baseMinimumQuantity, baseExchangeData.getMinimumQuantity());
                    baseQuantityIncrement = Decimal64Utils.min(baseQuantityIncrement, baseExchangeData.getQuantityIncrement());
                    baseTickSize = Decimal64Utils.min(baseTickSize, baseExchangeData.getMetadata().getInstrument().getTick());
                }

                CurrencyPairInstrumentData termExchangeData = getData(termPairMetadata.getSymbol(), exchange.getExchangeName());
                // retrieve its minimum and increment quantities. Minimums.
                if (termExchangeData != null) {
                    termMinimumQuantity = Decimal64Utils.min(termMinimumQuantity, termExchangeData.getMinimumQuantity());
                    termQuantityIncrement = Decimal64Utils.min(termQuantityIncrement, termExchangeData.getQuantityIncrement());
                    termTickSize = Decimal64Utils.min(termTickSize, termExchangeData.getMetadata().getInstrument().getTick());
                }
            }
        }

        // Adjust for invalid intermediate values.
        // Base.
        if (Decimal64Utils.isEqual(baseMinimumQuantity, Decimal64Utils.MAX_VALUE)) {
            // With no exchange list, or no data for any listed exchange, the leg's own minimum
            // quantity and increment are used.
            baseMinimumQuantity = order.getBaseData().getMinimumQuantity();
        }
        order.setBaseMinimumQuantity(baseMinimumQuantity);

        // Increment.
        if (Decimal64Utils.isEqual(baseQuantityIncrement, Decimal64Utils.MAX_VALUE)) {
            baseQuantityIncrement = order.getBaseData().getQuantityIncrement();
        }
        order.setBaseQuantityIncrement(baseQuantityIncrement);
        // Term.
        if (Decimal64Utils.isEqual(termMinimumQuantity, Decimal64Utils.MAX_VALUE)) {
            termMinimumQuantity = order.getTermData().getMinimumQuantity();
        }
        order.setTermMinimumQuantity(termMinimumQuantity);

        // Increment.
        if (Decimal64Utils.isEqual(termQuantityIncrement, Decimal64Utils.MAX_VALUE)) {
            termQuantityIncrement = order.getTermData().getQuantityIncrement();
        }
        order.setTermQuantityIncrement(termQuantityIncrement);

        // Tick.
        if (Decimal64Utils.isEqual(baseTickSize, Decimal64Utils.MAX_VALUE)) {
            baseTickSize = Decimal64Utils.divideByInteger(order.getBaseData().getMetadata().getInstrument().getTick(), 10);
        }
        if (Decimal64Utils.isEqual(termTickSize, Decimal64Utils.MAX_VALUE)) {
            termTickSize = Decimal64Utils.divideByInteger(order.getTermData().getMetadata().getInstrument().getTick(), 10);
        }

        // Generate new order event.
        sendNewEvent(order);

        // Subscribe for updates of the order book for this synthetic pair data.
        syntheticPairData.attach(order);

        // Check if it is possible to execute order immediately.
        checkExecutionPossibility(order, syntheticPairData);
    }

    @Override
    protected void handleTradeEvent(ChildOrder<SyntheticCurrencyPairOrder> child, OrderTradeReportEvent event) {
        // Trades report childExecuted = true. Cancels and rejects pass false, so they can only
        // finish the order, never generate fills.
        LOGGER.info()
                .append('[').append(child.getParent().getOrderId()).append("] Received execution for '").append(child.getSymbol()).append("' for ")
                .appendDecimal64(event.getTradeQuantity()).append(" @ ").appendDecimal64(event.getTradePrice())
                .commit();

        // Continue execution.
        checkForCompletion(child.getParent(), true);
    }

    @Override
    protected void handleOrderCancelEvent(ChildOrder<SyntheticCurrencyPairOrder> child, OrderCancelEvent event) {
        LOGGER.info()
                .append('[').append(child.getParent().getOrderId()).append("] Received cancellation for '").append(child.getSymbol()).append("'.")
                .commit();

        // No execution but continue flow.
        checkForCompletion(child.getParent(), false);
    }

    @Override
    protected void handleOrderRejectEvent(ChildOrder<SyntheticCurrencyPairOrder> child, OrderRejectEvent event) {
        LOGGER.info()
                .append('[').append(child.getParent().getOrderId()).append("] Received rejection for '").append(child.getSymbol()).append("'.")
                .commit();

        // No execution but continue flow.
        checkForCompletion(child.getParent(), false);
    }

    //endregion

    //region Statics

    /**
     * Check if the order book contains any levels in the specified {@code side}.
     *
     * @param book The order book.
     * @param side The order book side to be checked for any levels.
     * @return True if the order book contains at least one level; Otherwise false.
     */
    static boolean hasQuotes(FullBook book, Side side) {
        // A buy side checks ask levels, a sell side bid levels.
        return !book.getAllLevels(convert(side)).isEmpty();
    }

    static Side oppositeIf(Side side, boolean inverse) {
        // Flips the side only for an inverse leg.
        return inverse ? opposite(side) : side;
    }

    static Side opposite(Side side) {
        return side == Side.BUY ? Side.SELL : Side.BUY;
    }

    static QuoteSide convert(Side side) {
        // Buying takes liquidity from asks, selling from bids.
        return side == Side.BUY ? QuoteSide.ASK : QuoteSide.BID;
    }

    @Decimal
    static long getVolumeByLimitPrice(FullBook book, QuoteSide side, long price) {
        // Sums sizes from the top of the book down to the first level worse than the price. The
        // break assumes levels are ordered best first. Example: asks 1.10x5, 1.11x3, 1.12x4 with
        // price 1.115 give 8.
        OrderBookList<OrderBookLevel> levels = book.getAllLevels(side);
        long volume = Decimal64Utils.ZERO;
        for (int i = 0; i < levels.size(); ++i) {
            long currentPrice = levels.getObjectAt(i).getPrice();
            if (side == QuoteSide.ASK ? Decimal64Utils.isGreater(currentPrice, price) : Decimal64Utils.isLess(currentPrice, price)) {
                break;
            }

            volume = Decimal64Utils.add(volume, levels.getObjectAt(i).getSize());
        }

        return volume;
    }

    @Decimal
    static long getPriceByLimitPrice(FullBook book, QuoteSide side, @Decimal long price) {
        OrderBookList<OrderBookLevel> levels = book.getAllLevels(side);
        long lastPrice = Decimal64Utils.NaN;
        for (int i = 0; i < levels.size(); ++i) {
            long currentPrice = levels.getObjectAt(i).getPrice();
            // Returns the deepest level price that is no worse than the given price, e.g. 1.11 for
            // the asks above. NaN when even the top level is worse.
            if (side == QuoteSide.ASK ? Decimal64Utils.isGreater(currentPrice, price) : Decimal64Utils.isLess(currentPrice, price)) {
                break;
            }

            lastPrice = currentPrice;
        }

        return lastPrice;
    }

    /**
     * Scratch pair reused on every call, so computeQuantity is not reentrant.
     */
    private final DecimalLongDecimalLongPair quantityRequestedVsAvailable = new DecimalLongDecimalLongPair();

    /**
     * Compute the quantity that we need to place.
     *
     * @param quantity                 Input quantity in quote currency of synthetic pair instrument.
     * @param isInverse                        Whether or not we need to make inverse calculations (volume for given amount of money, not vice versa).
     * @param minimumQuantity         Exchange's instrument minimum quantity.
     * @param quantityIncrement        Exchange's instrument quantity increment.
     * @return The quantity that can be found.
     */
    @Decimal
    long computeQuantity(FullBook book, QuoteSide side, @Decimal long quantity, boolean isInverse, @Decimal long minimumQuantity, @Decimal long quantityIncrement) {
        // Calculate the amount available in the order book for the requested quantity.
        long money;

        quantityRequestedVsAvailable.setFirst(quantity);
        if (isInverse) {
            money = book.getVolumeForMoney(quantity, side, quantityRequestedVsAvailable).getSecond();
        } else {
            money = book.getMoneyForVolume(quantity, side, quantityRequestedVsAvailable).getFirst();
        }

        // If we can place less then minimum - return the minimum.
        if (Decimal64Utils.isLess(money, minimumQuantity)) {
            // A book amount below the exchange minimum is raised to the minimum rather than
            // rejected.
            return minimumQuantity;
        }

        // ceil((money - minimum) / increment)
        long ratio = Decimal64Utils.toLong(Decimal64Utils.roundTowardsPositiveInfinity(Decimal64Utils.divide(Decimal64Utils.subtract(money, minimumQuantity), quantityIncrement), Decimal64Utils.ONE));

        // minimum + increment * ceil((money - minimum) / increment). Example: money 1,234.5,
        // minimum 1,000, increment 100 gives 1,000 + 3 * 100 = 1,300.
        return Decimal64Utils.add(minimumQuantity, Decimal64Utils.multiplyByInteger(quantityIncrement, ratio));
    }

    static void logPriceFormula(Log logger, SyntheticCurrencyPairOrder order) {
        // Logging only. It shows which quote sides and points feed the synthetic price, with "1 /"
        // around an inverse leg.
        LogEntry bldr = logger.info();

        bldr = bldr.append('[').append(order.getOrderId()).append("] Using Price Formula: ")
                .append(order.getSide() == Side.BUY ? "AskPrice = " : "BidPrice = ");

        String basePrice = order.getBaseSide() == Side.BUY ? "(BaseAskPrice + BaseAskPoints)" : "(BaseBidPrice + BaseBidPoints)";
        String termPrice = order.getTermSide() == Side.BUY ? "(TermAskPrice + TermAskPoints)" : "(TermBidPrice + TermBidPoints)";

        if (order.isBaseInverse()) {
            bldr = bldr.append("(1 / ").append(basePrice).append(")");
        } else {
            bldr = bldr.append(basePrice);
        }

        bldr = bldr.append(" * ");

        if (order.isTermInverse()) {
            bldr = bldr.append("(1 / ").append(termPrice).append(")");
        } else {
            bldr = bldr.append(termPrice);
        }

        bldr.commit();
    }

    //endregion
}
