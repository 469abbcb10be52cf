/*
 * Parent order in a slicing algorithm, worked by a per-instrument XORMatcher that it links to and
 * calls back. It holds the state the matcher needs: an expiration timer, the current quote id and
 * size, aggressor status, a stop-trigger flag and a lazily cached balance currency. The validate
 * methods return a rejection reason, or null when the request passes. At most one expiration job
 * is pending; onTimer and cancelTimersIfNecessary clear it, and clear and onDeactivate cancel it
 * first. Removing an active child and deactivating the order both notify the matcher.
 */
package lansaren.ember.algorithm.pack.xor;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.anvil.util.Factory;
import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.annotation.Timestamp;
import lansaren.anvil.util.timer.Timer;
import lansaren.anvil.util.timer.TimerCallback;
import lansaren.anvil.util.timer.TimerJob;
import lansaren.ember.message.smd.InstrumentType;
import lansaren.ember.message.trade.OrderCancelRequest;
import lansaren.ember.message.trade.OrderEntryRequest;
import lansaren.ember.message.trade.OrderEvent;
import lansaren.ember.message.trade.OrderNewRequest;
import lansaren.ember.message.trade.OrderReplaceRequest;
import lansaren.ember.message.trade.OrderType;
import lansaren.ember.message.trade.Side;
import lansaren.ember.message.trade.TimeInForce;
import lansaren.ember.service.algorithm.ChildOrder;
import lansaren.ember.service.algorithm.slicer.SlicingAlgoOrder;

import java.time.Duration;

import javax.annotation.Nullable;

public class XOROrder extends SlicingAlgoOrder<XOROrderParameters> implements TimerCallback<Void> {

    /**
     * Matcher for this order's instrument; null before it is set and after clear, and the
     * child-removal, deactivation and timer callbacks check for that.
     */
    private XORMatcher instrumentData;

    /**
     * Time at which the expiration job fires; Long.MIN_VALUE whenever no job is pending.
     */
    @Timestamp
    private long expirationTime = Long.MIN_VALUE;
    /**
     * Handle used to cancel the pending expiration job; null when none is pending, which
     * scheduleExpirationTimer asserts.
     */
    private TimerJob expirationTimerJob = null;
    private long currentQuoteId; // 0 = no quote
    @Decimal
    private long quoteSize = Decimal64Utils.NULL;
    /**
     * Overrides the submission time as the order's effective time; Long.MIN_VALUE means
     * getEffectiveTimestamp falls back to getSubmissionTime.
     */
    @Timestamp
    private long effectiveTimestamp = Long.MIN_VALUE;
    /**
     * Once set, getOrderType reports the stop order as MARKET or LIMIT.
     */
    private boolean stopTriggered = false;

    /**
     * Three states, with null meaning no current status; wasAggressor keeps the value replaced by
     * the last setAggressor call.
     */
    private Boolean aggressor = null;
    private Boolean wasAggressor = null;

    /**
     * Computed on first use by getBalanceCurrency; Long.MIN_VALUE means not yet computed.
     */
    @Alphanumeric
    private long balanceCurrency = Long.MIN_VALUE;

    public XOROrder(Factory<XOROrderParameters> paramsFactory) {
        super(paramsFactory);
    }

    public void setInstrumentData(XORMatcher instrumentData) {
        this.instrumentData = instrumentData;
    }

    public XORMatcher getInstrumentData() {
        return instrumentData;
    }

    /**
     * Because isStopOrder goes through getOrderType, a stop order becomes eligible for matching
     * once setStopTriggered has converted its type.
     */
    public boolean isAvailableForMatching() {
        if (getPhase() != Phase.Normal)
            return false;

        if (isStopOrder()) {
            return false;
        }
        return true;
    }

    void setStopTriggered() {
        // Must be called before the flag is set, while getOrderType still reports STOP or
        // STOP_LIMIT.
        assert isStopOrder();
        this.stopTriggered = true;
    }

    boolean hasAggressorStatus() {
        return aggressor != null;
    }

    boolean isAggressor() {
        // Falls back to the previous status: setAggressor(TRUE) then setAggressor(null) still
        // returns true, and a second setAggressor(null) makes it return false.
        return aggressor == Boolean.TRUE || (aggressor == null && wasAggressor == Boolean.TRUE);
    }

    void setAggressor(Boolean aggressor) {
        // The old value is saved before it is overwritten.
        this.wasAggressor = this.aggressor;
        this.aggressor = aggressor;
    }

    @Override
    public void addActiveChild(ChildOrder child) {
        super.addActiveChild(child);
    }

    @Override
    public void removeActiveChild(ChildOrder child) {
        super.removeActiveChild(child);

        // The matcher is told after the base class has removed the child; the cast requires
        // children to be XORChildOrder.
        if (instrumentData != null){
            instrumentData.onChildOrderRemoved((XORChildOrder) child);
        }
    }

    @Override
    public void clear() {
        // The timer fields are reset only by cancelTimersIfNecessary, not by the assignments
        // below, so this runs first.
        cancelTimersIfNecessary();

        super.clear();
        this.instrumentData = null;
        this.quoteSize = Decimal64Utils.NULL;
        this.currentQuoteId = 0;
        this.effectiveTimestamp = Long.MIN_VALUE;
        this.stopTriggered = false;
        this.aggressor = null;
        this.wasAggressor = null;
        this.balanceCurrency = Long.MIN_VALUE;
    }

    @Override
    public void onDeactivate(OrderEvent event) {
        // Expiration is cancelled before the matcher and the base class see the deactivation.
        cancelTimersIfNecessary();

        if (instrumentData != null) {
            instrumentData.onDeactivateOrder(this);
        }
        super.onDeactivate(event);
    }

    @Alphanumeric
    public long getBalanceCurrency() {
        // For a non-FX instrument nothing is cached, so the value is recomputed on each call and
        // Long.MIN_VALUE is returned.
        if (balanceCurrency == Long.MIN_VALUE) {
            XORMatcher instrumentData = getInstrumentData();
            // Requires instrumentData to be set. A BUY pays in the term currency, a SELL in the
            // base currency.
            if (instrumentData.getInstrumentType() == InstrumentType.FX) {
                // Spot FX
                balanceCurrency = getSide() == Side.BUY ? instrumentData.getTermCurrency() : instrumentData.getBaseCurrency();
            }
        }
        return balanceCurrency;
    }

    //
    // Parent Order Simplifications
    //

    @Decimal
    public long getLimitPrice() {
        // Prices, TIF and external id come from the working order.
        return getWorkingOrder().getLimitPrice();
    }

    @Decimal
    public long getStopPrice() {
        return getWorkingOrder().getStopPrice();
    }

    public TimeInForce getTimeInForce() {
        return getWorkingOrder().getTimeInForce();
    }

    public CharSequence getExternalId() {
        return getWorkingOrder().getExternalId();
    }

    @Override
    public OrderType getOrderType() {
        OrderType orderType = super.getOrderType();
        if (stopTriggered) {
            // STOP becomes MARKET and STOP_LIMIT becomes LIMIT; a MARKET type stays MARKET.
            orderType = (orderType == OrderType.STOP || orderType == OrderType.MARKET ? OrderType.MARKET : OrderType.LIMIT);
        }
        return orderType;
    }

    //
    // Validation
    //

    public boolean isMarketOrder() {
        return getOrderType() == OrderType.MARKET;
    }

    public boolean isLimitOrder() {
        return getOrderType() == OrderType.LIMIT;
    }

    public boolean isStopOrder() {
        OrderType ordType = getOrderType();
        return ordType == OrderType.STOP || ordType == OrderType.STOP_LIMIT;
    }

    public boolean isIOC() {
        return getTimeInForce() == TimeInForce.IMMEDIATE_OR_CANCEL;
    }

    public boolean isAcceptablePrice(@Decimal long price) {
        // For a BUY limit of 10, a price of 9.5 is acceptable and 10.5 is not; for a SELL limit of
        // 10 the reverse holds.
        return isMarketOrder() || !isBetterPrice(getLimitPrice(), price);
    }

    public boolean isBetterPrice(@Decimal long price1, @Decimal long price2) {
        // Better from this order's side: lower for a BUY, higher for a SELL; equal prices are
        // never better.
        return getSide() == Side.BUY ? Decimal64Utils.isLess(price1, price2) : Decimal64Utils.isGreater(price1, price2);
    }

    // Remaining quantity not yet covered by active children
    @Decimal
    long getAvailableQuantity() {
        // Remaining 100 with 40 still open in children leaves 60 to slice.
        return Decimal64Utils.subtract(getRemainingQuantity(), getRemainingChildrenQuantity());
    }

    String validateNewRequest(final OrderNewRequest request) {
        return validateRequest(request);
    }

    String validateCancelRequest(final OrderCancelRequest request) {
        if (!request.hasExternalOrderId())
            return null;
        return null;
    }

    /**
     * Checks run in order and the first failure is returned; a new quantity of 20 when 30 is
     * filled is rejected.
     */
    String validateReplaceRequest(final OrderReplaceRequest request) {
        // Cannot change OrderType
        if (request.hasOrderType() && request.getOrderType() != getOrderType())
            return "Order type cannot be changed";

        if (isMarketOrder())
            return "Replace is not applicable to MARKET Orders";

        // Cannot change Side
        if (request.hasSide() && request.getSide() != getSide())
            return "Side cannot be changed";

        if (Decimal64Utils.isLess(request.getQuantity(), getTotalExecutedQuantity()))
            return "Quantity is less than already filled amount";

        return validateRequest(request);
    }

    /**
     * Shared by new and replace requests; the symbol is checked on both the request and this
     * order.
     */
    String validateRequest(final OrderEntryRequest request) {
        // validate symbol
        if (!request.hasSymbol())
            return "Missing symbol";

        if (getSymbol() == null)
            return "Unknown symbol";

        // Validate OrderType and TIF Combinations
        if (!request.hasOrderType())
            return "Missing Order Type";

        if (!request.hasTimeInForce())
            return "Missing TIF";

        if (!isSupported(request.getTimeInForce()))
            return "Unsupported TIF";

        OrderType orderType = request.getOrderType();
        if (!isSupported(orderType))
            return "Unsupported Order Type";

        if (orderType == OrderType.LIMIT) {
            if (!request.hasLimitPrice()) {
                return "Missing Limit Price";
            }
        } else if (orderType == OrderType.MARKET) {
            if (request.hasLimitPrice()) {
                return "Unexpected Limit Price";
            }
            // A MARKET order is accepted only with IMMEDIATE_OR_CANCEL.
            if (request.getTimeInForce() != TimeInForce.IMMEDIATE_OR_CANCEL) {
                return "Unsupported TIF";
            }
        } else if (orderType == OrderType.STOP || orderType == OrderType.STOP_LIMIT) {
            if (!request.hasStopPrice()) {
                return "Missing Stop Price";
            }
            if (request.getTimeInForce() == TimeInForce.IMMEDIATE_OR_CANCEL) { // todo: what about FOK?
                return "Unexpected TIF";
            }
            if ( orderType == OrderType.STOP ) {
                if (request.hasLimitPrice())
                    return "Unexpected Limit Price";
            } else {
                // if so then that is STOP_LIMIT
                if (!request.hasLimitPrice()) {
                    return "Missing Limit Price";
                }
                // For a BUY stop at 100, a limit of 99 is rejected; for a SELL stop at 100, a
                // limit of 101 is rejected.
                if (getSide() == Side.BUY) {
                    if (Decimal64Utils.isLess(getLimitPrice(), getStopPrice()))
                        return "BUY order limit price cannot be less than stop price";
                } else // we have a SELL order
                    if (Decimal64Utils.isGreater(getLimitPrice(), getStopPrice()))
                        return "SELL order limit price cannot be greater than stop price";
            }
        }

        // If expire time is set then make sure TIF is GTD
        long expireTime = getWorkingOrder().getExpireTime();
        // Long.MIN_VALUE on the working order means no expiration time was given.
        if (expireTime != Long.MIN_VALUE) { // TODO: check if 'hasExpireTime' is needed here...
            if (request.getTimeInForce() != TimeInForce.GOOD_TILL_DATE) {
                return  "Expiration Time cannot be specified for " + request.getTimeInForce() + " order";
            } else if (expireTime <= 0) {
                return "Expiration Time cannot be negative or zero";
            }
        }

        return null;
    }

    /**
     * Any other TIF, DAY included, is rejected as Unsupported TIF.
     */
    private static boolean isSupported(final TimeInForce timeInForce) {
        return timeInForce == TimeInForce.GOOD_TILL_DATE ||
                timeInForce == TimeInForce.GOOD_TILL_CANCEL ||
                timeInForce == TimeInForce.IMMEDIATE_OR_CANCEL;
    }

    private static boolean isSupported(final OrderType orderType) {
        return (orderType == OrderType.MARKET ||
                orderType == OrderType.LIMIT ||
                orderType == OrderType.STOP ||
                orderType == OrderType.STOP_LIMIT);
    }

    //
    // Timers
    //


    void scheduleExpirationTimer(Timer timer, Duration expirationTimeout) {
        // Only one expiration job may be pending at a time.
        assert expirationTimerJob == null : "Expiration timer has to be cleared first";

        // DAY expires at the matcher's market closing time for the last order's timestamp,
        // GOOD_TILL_DATE at its expire time, and every other TIF at last timestamp plus the
        // timeout: with 30 days that is T + 2,592,000,000 ms.
        switch (getTimeInForce()) {
            case DAY:
                expirationTime = instrumentData.getMarketClosingTime(getLastOrder().getTimestamp()); // todo: find a way to optimize
                break;
            case GOOD_TILL_DATE:
                expirationTime = getWorkingOrder().getExpireTime();
                if (expirationTime != Long.MIN_VALUE)
                    break;
                // no expire time given: fall through to the default timeout
            default:
                expirationTime = getLastOrder().getTimestamp() + expirationTimeout.toMillis(); // todo: keep track of local last execution time?
                break;
        }
        // The order itself is the callback, with no payload.
        expirationTimerJob = timer.schedule(expirationTime, this, null);
    }

    void cancelTimersIfNecessary() {
        if (expirationTimerJob != null) {
            expirationTimerJob.cancel();
            expirationTimerJob = null;
            expirationTime = Long.MIN_VALUE;
        }
    }

    @Override
    public long onTimer(final long currentTime, @Nullable final Void unused) {
        // At this point only timer is expiration timer
        expirationTimerJob = null;
        // The job has already fired, so its handle is dropped before a later cancel could reach
        // it.
        expirationTime = Long.MIN_VALUE;

        if (instrumentData != null)
            instrumentData.onExpiredOrderTimerFired(this);
        return Long.MIN_VALUE;
    }

    //
    // Internal Methods
    //

    long getCurrentQuoteId() {
        return currentQuoteId;
    }

    long assignCurrentQuoteId(final long quoteId) {
        // Returns the id just stored.
        return currentQuoteId = quoteId;
    }

    @Decimal
    long getQuoteSize() {
        return quoteSize;
    }

    void setQuoteSize(@Decimal final long newQuoteSize) {
        this.quoteSize = newQuoteSize;
    }

    @Timestamp
    long getEffectiveTimestamp() {
        return effectiveTimestamp == Long.MIN_VALUE ? getSubmissionTime() : effectiveTimestamp;
    }

    void setEffectiveTimestamp(@Timestamp final long effectiveTimestamp) {
        this.effectiveTimestamp = effectiveTimestamp;
    }

    @Decimal
    long getLastOrderRemainingQuantity() {
        // Last order quantity 100 with 30 executed gives 70; with 120 executed the result is
        // floored at 0, and a final order always gives 0.
        return isFinal() ? Decimal64Utils.ZERO : Decimal64Utils.max(Decimal64Utils.ZERO, Decimal64Utils.subtract(getLastOrder().getQuantity(), getTotalExecutedQuantity()));
    }
}
