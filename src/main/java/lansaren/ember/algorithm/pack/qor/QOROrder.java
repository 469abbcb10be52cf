/*
 * Represents one client algo order that is sliced into child orders against a per-instrument
 * QORMatcher. It checks client new, cancel and replace requests, works out how much quantity is
 * still free to slice, and runs an expiration timer. QORMatcher.addOrder must attach the matcher
 * (setInstrumentData) before scheduling the timer, because the DAY expiry asks the matcher for the
 * market closing time. Child additions, removals, deactivation and timer expiry are all passed
 * back to the matcher, which reserves or releases book quotes, drops the order from its list, or
 * cancels the order.
 */
package lansaren.ember.algorithm.pack.qor;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.anvil.util.annotation.Timestamp;
import lansaren.anvil.util.timer.Timer;
import lansaren.anvil.util.timer.TimerCallback;
import lansaren.anvil.util.timer.TimerJob;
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

public class QOROrder extends SlicingAlgoOrder<QOROrderParameters> implements TimerCallback<Void> {

    /** Decimal64 representation of zero. */
    @Decimal
    private static final long DECIMAL_ZERO = Decimal64Utils.ZERO;

    /**
     * Stays null until the matcher adds the order and is reset in clear(), so every callback into
     * the matcher checks for null first.
     */
    private QORMatcher  instrumentData = null;

    /**
     * Long.MIN_VALUE means no expiration is scheduled; cancelling and firing both reset it to that
     * value.
     */
    @Timestamp
    private long expirationTime = Long.MIN_VALUE;
    private TimerJob expirationTimerJob = null;

    public QOROrder() {
        super(QOROrderParameters::new);
    }

    public void setInstrumentData(QORMatcher instrumentData) {
        this.instrumentData = instrumentData;
    }

    public QORMatcher getInstrumentData() {
        return instrumentData;
    }

    @Override
    public void addActiveChild(ChildOrder child) {
        // The base class records the child first, then the matcher reserves the child's quote so
        // later matching sees less liquidity in it.
        super.addActiveChild(child);
        if (instrumentData != null)
            instrumentData.onChildOrderAdded((QORChildOrder) child);
    }

    @Override
    public void removeActiveChild(ChildOrder child) {
        super.removeActiveChild(child);
        if (instrumentData != null)
            instrumentData.onChildOrderRemoved((QORChildOrder) child);
    }

    @Override
    public void clear() {
        // The pending expiration is cancelled before the base state is cleared, so a timer cannot
        // call back into this order after clear().
        cancelTimersIfNecessary();
        super.clear();
        this.instrumentData = null;
    }

    @Override
    public void onDeactivate(OrderEvent finalEvent) {
        super.onDeactivate(finalEvent);
        // Deactivation makes the matcher remove this order from its list, which also cancels its
        // expiration timer.
        if (instrumentData != null)
            instrumentData.onDeactivateOrder(this);
    }

    // region Copy Information from Request

    @Decimal
    public long getLimitPrice() {
        return getWorkingOrder().getLimitPrice();
    }

    public TimeInForce getTimeInForce() {
        return getWorkingOrder().getTimeInForce();
    }

    public boolean isMarketOrder() {
        return getOrderType() == OrderType.MARKET;
    }

    public boolean isStopOrder() {
        return getOrderType() == OrderType.STOP;
    }

    public boolean isIOC() {
        return getTimeInForce() == TimeInForce.IMMEDIATE_OR_CANCEL;
    }

    /**
     * Market and stop orders accept any price. A limit order accepts a price unless its limit is
     * better than that price: for a BUY limit 100, an ask of 101 fails because 100 is less than
     * 101, while an ask of 99 passes.
     */
    public boolean isAcceptablePrice(@Decimal long price) {
        return (isMarketOrder() || isStopOrder() || !isBetterPrice(getLimitPrice(), price));
    }

    public boolean isBetterPrice(@Decimal long price1, @Decimal long price2) {
        return getSide() == Side.BUY
                ? Decimal64Utils.isLess     (price1, price2)
                : Decimal64Utils.isGreater  (price1, price2);
    }

    // endregion

    @Decimal
    long            getAvailableQuantity() {
        // Quantity not yet covered by active children, for example remaining 10 with 4 out in
        // children gives 6; matching stops when this is not positive.
        return Decimal64Utils.subtract(getRemainingQuantity(), getRemainingChildrenQuantity());
    }

    // region Validate Requests from the Client

    String          validateNewRequest(OrderNewRequest request) {
        return validateRequest(request);
    }

    String          validateCancelRequest(OrderCancelRequest request) {
        return null;
    }

    /**
     * Checks run in order and the first failing reason is returned; null means the replace is
     * allowed.
     */
    String          validateReplaceRequest(OrderReplaceRequest request) {
        if (request.hasOrderType() && request.getOrderType() != getOrderType())
            return "Order type cannot be changed.";

        if (isMarketOrder())
            return "Replace is not applicable to MARKET Orders";

        if (request.hasSide() && request.getSide() != getSide())
            return "Side cannot be changed";

        // A replace may not shrink the order below the quantity already filled.
        if (Decimal64Utils.isLess(request.getQuantity(), getTotalExecutedQuantity()))
            return "Quantity is less than already filled amount";

        if (!request.hasExternalOrderId()) {
        }

        return validateRequest(request);
    }

    /**
     * Shared checks for new and replace requests; returns a reason string on failure, or null when
     * valid.
     */
    String          validateRequest(OrderEntryRequest request) {
        if (!request.hasSymbol())
            return "Missing symbol";

        if (getSymbol() == null)
            return "Unknown symbol";

        if (!request.hasOrderType())
            return "Missing Order Type";

        if (!request.hasTimeInForce())
            return "Missing TIF";

        if (!isSupported(request.getTimeInForce()))
            return "Unsupported TIF";

        OrderType orderType = request.getOrderType();

        if (!isSupported(orderType))
            return "Unsupported Order Type";

        if(orderType == OrderType.LIMIT) {
            // Limit order requirements
            if (!request.hasLimitPrice())
                return "Missing Limit Price";
        }
        else if(orderType == OrderType.MARKET) {
            if (request.hasLimitPrice())
                return "Unexpected Limit Price";

            if (request.getTimeInForce() != TimeInForce.IMMEDIATE_OR_CANCEL)
                return "Unsupported TIF"; // we actually do not want Market orders sitting in the Order Book
        }
        else if (orderType == OrderType.STOP) {
            if (!request.hasStopPrice())
                return "Missing Stop Price";

            if (request.getTimeInForce() == TimeInForce.IMMEDIATE_OR_CANCEL)
                return "Unexpected Stop Order TIF";
        }

        // Long.MIN_VALUE means the request sets no expire time.
        long expireTime = request.getExpireTime();
        // An expire time is accepted only on GOOD_TILL_DATE orders and must be positive.
        if (expireTime != Long.MIN_VALUE) {
            if (request.getTimeInForce() != TimeInForce.GOOD_TILL_DATE)
                return "Expiration Time cannot be specified for " + request.getTimeInForce() + " order";

            if (expireTime <= 0)
                return "Expiration Time cannot be negative or zero";
        }

        return null;
    }

    private static boolean isSupported(TimeInForce timeInForce) {
        return(
            timeInForce == TimeInForce.DAY ||
            timeInForce == TimeInForce.GOOD_TILL_DATE ||
            timeInForce == TimeInForce.GOOD_TILL_CANCEL ||
            timeInForce == TimeInForce.IMMEDIATE_OR_CANCEL
        );
    }

    private static boolean isSupported(OrderType orderType) {
        return(
            orderType == OrderType.MARKET ||
            orderType == OrderType.LIMIT ||
            orderType == OrderType.STOP
        );
    }

    // endregion

    void scheduleExpirationTimer(Timer timer, Duration expirationTimeout) {

        // Precondition: any earlier job must have been cancelled, as updateOrder does by removing
        // the order before adding it again.
        assert expirationTimerJob == null : "Expiration timer has to be cleared first";

        switch (getTimeInForce()) {
            case DAY:
                // DAY orders expire at the market close that the algorithm derives from the last
                // order's timestamp.
                expirationTime = instrumentData.getMarketClosingTime(getLastOrder().getTimestamp());
                break;

            case GOOD_TILL_DATE:
                expirationTime = getWorkingOrder().getExpireTime();
                // A GOOD_TILL_DATE order with an expire time stops here; without one it falls
                // through to the default timeout.
                if (expirationTime != Long.MIN_VALUE)
                    break;

            default: // other TIFs, and GOOD_TILL_DATE without expire time, use the default timeout
                // Adds the timeout in milliseconds to the last order's timestamp, for example a 30
                // second timeout gives timestamp plus 30000.
                expirationTime = getLastOrder().getTimestamp() + expirationTimeout.toMillis();
                break;

        } // end of switch (timeInForce)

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
    public long onTimer(long currentTime, @Nullable Void context) {
        // this method is called when timer fires

        expirationTimerJob = null;
        // State is reset before calling the matcher, so the cancel path's cancelTimersIfNecessary
        // finds no job and does not cancel the job that has just fired.
        expirationTime = Long.MIN_VALUE;

        if (instrumentData != null)
            instrumentData.onExpiredOrderTimerFired(this);

        return Long.MIN_VALUE;
    }

    @Decimal
    long getLastOrderRemainingQuantity() {
        // A final order has nothing left; otherwise the last order quantity minus total executed,
        // floored at zero, so 8 requested after 9 executed gives 0.
        if(isFinal()){
            // a final order has nothing remaining
            return DECIMAL_ZERO;
        }else{
            return Decimal64Utils.max(DECIMAL_ZERO, Decimal64Utils.subtract(getLastOrder().getQuantity(), getTotalExecutedQuantity()));
        }
    }

    void submitChildren() {
        // The order must already be added to a matcher, which then matches it against the opposite
        // side of the book and submits child orders.
        assert instrumentData != null;

        instrumentData.match(this);
    }
}
