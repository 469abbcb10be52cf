/*
 * Holds the NOR algorithm's state for one inbound parent order and checks client requests against
 * it. Validation methods return an error message, or null when the request passes. The expiration
 * time is worked out from the time in force, and a timer is scheduled that calls back into the
 * attached NORMatcher. The order also keeps links to pull-initiating and matching orders, the
 * current quote id and size, routing targets and a reject counter. clear() cancels any pending
 * timer before it resets the fields, and scheduleExpirationTimer expects the previous job to be
 * cancelled or fired first.
 */
package lansaren.ember.algorithm.pack.nor;

import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.annotation.Timestamp;
import lansaren.anvil.util.timer.Timer;
import lansaren.anvil.util.timer.TimerCallback;
import lansaren.anvil.util.timer.TimerJob;
import lansaren.dfp.Decimal;
import lansaren.dfp.Decimal64Utils;
import lansaren.ember.message.trade.OrderCancelRequest;
import lansaren.ember.message.trade.OrderEntryRequest;
import lansaren.ember.message.trade.OrderNewRequest;
import lansaren.ember.message.trade.OrderReplaceRequest;
import lansaren.ember.message.trade.OrderType;
import lansaren.ember.message.trade.Side;
import lansaren.ember.message.trade.TimeInForce;
import lansaren.ember.service.algorithm.v2.order.InboundParentOrder;

import javax.annotation.Nullable;

public class NOROrder extends InboundParentOrder implements TimerCallback <Void> {
    public enum ExecutionStage {
        NEW,
        IOC_PENDING,
        PULL_PENDING,
        RESTING,
        PROCESSING_CANCEL,
        PROCESSING_REPLACE,
        REPLACED,
        FINISHED
    }
    /**
     * Null until the order is attached to a matcher; cancel validation and the deactivate and
     * timer callbacks all check it.
     */
    private NORMatcher      instrumentData = null;
    @Timestamp
    private long            expirationTime = Long.MIN_VALUE;
    private TimerJob        expirationTimerJob = null;
    private ExecutionStage  executionStage = ExecutionStage.NEW;
    private NOROrder        pullInitiator = null;
    private NOROrder        matchingOrder = null;
    private long            currentQuoteId = 0;
    @Decimal
    private long            quoteSize = Decimal64Utils.NULL;
    private boolean         internalOnly = false;
    @Alphanumeric
    private long            targetExchangeId = Long.MIN_VALUE;
    @Alphanumeric
    private long            targetDestinationId = Long.MIN_VALUE;
    /**
     * Counts rejects within the current execution stage, because every stage change sets it back
     * to zero.
     */
    private int             rejectCounter = 0;

    public void setInstrumentData(NORMatcher instrumentData) {
        this.instrumentData = instrumentData;
    }

    public NORMatcher getInstrumentData() {
        return instrumentData;
    }

    public ExecutionStage getExecutionStage() {
        return executionStage;
    }

    public void setExecutionStage(ExecutionStage executionStage) {
        // The counter is reset before the stage is stored, so rejects from an earlier stage never
        // carry into the new one.
        setRejectCounter(0);
        this.executionStage = executionStage;
    }

    public NOROrder getPullInitiator() {
        return pullInitiator;
    }

    public void setPullInitiator(NOROrder pullInitiator) {
        this.pullInitiator = pullInitiator;
    }

    public NOROrder getMatchingOrder() {
        return matchingOrder;
    }

    public void setMatchingOrder(NOROrder matchingOrder) {
        this.matchingOrder = matchingOrder;
    }

    public boolean isInternalOnly() {
        return internalOnly;
    }

    public void setInternalOnly(boolean internalOnly) {
        this.internalOnly = internalOnly;
    }

    public NOROrderParameters getParameters() {
        // The cast requires the working order to be a NOROrderEntryReq, which parses these
        // parameters in its copyFrom methods.
        return ((NOROrderEntryReq)getWorkingOrder()).getParameters();
    }

    @Alphanumeric
    public long getTargetExchangeId() {
        return targetExchangeId;
    }

    public void setTargetExchangeId(@Alphanumeric long targetExchangeId) {
        this.targetExchangeId = targetExchangeId;
    }

    @Alphanumeric
    public long getTargetDestinationId() {
        return targetDestinationId;
    }

    public void setTargetDestinationId(@Alphanumeric long targetDestinationId) {
        this.targetDestinationId = targetDestinationId;
    }

    @Override
    public void clear() {
        // The timer is cancelled first, so a pending expiration job cannot call back into this
        // instance after its fields are reset.
        cancelTimersIfNecessary();
        super.clear();
        instrumentData = null;
        executionStage = ExecutionStage.NEW;
        pullInitiator = null;
        matchingOrder = null;
        currentQuoteId = 0;
        quoteSize = Decimal64Utils.NULL;
        targetExchangeId = Long.MIN_VALUE;
        targetDestinationId = Long.MIN_VALUE;
        internalOnly = false;
        rejectCounter = 0;
    }

    @Decimal
    long getAvailableQuantity() {
        // Remaining quantity not yet handed to child orders, floored at zero: remaining 100 with
        // 130 on children gives 0, not -30.
        return Decimal64Utils.max(Decimal64Utils.ZERO, Decimal64Utils.subtract(getRemainingQuantity(), getRemainingChildrenQuantity()));
    }

    @Override
    public void onDeactivate() {
        super.onDeactivate();
        if (instrumentData != null) {
            instrumentData.onDeactivateOrder(this);
        }
    }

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

    public boolean isAcceptablePrice(@Decimal long price) {
        // A market order accepts any price; a limit order rejects only prices worse than its
        // limit, e.g. a BUY limited at 10 accepts 9 or 10 but rejects 11.
        return isMarketOrder() || !isBetterPrice(getLimitPrice(), price);
    }

    public boolean isBetterPrice(@Decimal long price1, @Decimal long price2) {
        // Returns true when price1 is better for this order's side: lower for BUY, higher for any
        // other side.
        return getSide() == Side.BUY ? Decimal64Utils.isLess(price1, price2) : Decimal64Utils.isGreater(price1, price2);
    }

    String validateNewRequest(OrderNewRequest request) {
        return validateRequest(request);
    }

    String validateCancelRequest(OrderCancelRequest request) {
        if (instrumentData == null) {
            return "Unknown order";
        }

        return null;
    }

    String validateReplaceRequest(OrderReplaceRequest request) {
        // Checks run in a fixed order (type, market, side, filled quantity) and the first failure
        // wins; only then do the shared new-order checks run.
        if (request.hasOrderType() && request.getOrderType() != getOrderType()) {
            return "Order type cannot be changed.";
        }

        if (isMarketOrder()) {
            return "Replace is not applicable to MARKET Orders";
        }

        if (request.hasSide() && request.getSide() != getSide()) {
            return "Side cannot be changed";
        }

        // A new quantity below what is already filled is rejected, e.g. 30 when 40 has executed;
        // equal to the filled amount passes.
        if (Decimal64Utils.isLess(request.getQuantity(), getTotalExecutedQuantity())) {
            return "Quantity is less than already filled amount";
        }

        return validateRequest(request);
    }

    /**
     * Shared checks for new and replace requests; they stop at the first failure, and null means
     * the request is valid.
     */
    String validateRequest(OrderEntryRequest request) {
        if (!request.hasSymbol()) {
            return "Missing symbol";
        }

        if (getSymbol() == null) {
            return "Unknown symbol";
        }

        if (!request.hasOrderType()) {
            return "Missing Order Type";
        }

        if (!request.hasTimeInForce()) {
            return "Missing TIF";
        }

        if (!isSupported(request.getTimeInForce())) {
            return "Unsupported TIF";
        }

        OrderType orderType = request.getOrderType();

        if (!isSupported(orderType)) {
            return "Unsupported Order Type";
        }

        if (orderType == OrderType.LIMIT) {
            if (!request.hasLimitPrice()) {
                return "Missing Limit Price";
            }
        } else if (orderType == OrderType.MARKET) {
            if (request.hasLimitPrice()) {
                return "Unexpected Limit Price";
            }

            if (request.getTimeInForce() != TimeInForce.IMMEDIATE_OR_CANCEL) {
                return "Unsupported TIF";
            }
        } else if (orderType == OrderType.STOP) {
            if (!request.hasStopPrice()) {
                return "Missing Stop Price";
            }

            if (request.getTimeInForce() == TimeInForce.IMMEDIATE_OR_CANCEL) {
                return "Unexpected Stop Order TIF";
            }
        }

        // Long.MIN_VALUE means the request gives no expire time; only GOOD_TILL_DATE may carry one,
        // and it must be positive.
        long expireTime = request.getExpireTime();

        if (expireTime != Long.MIN_VALUE) {
            if (request.getTimeInForce() != TimeInForce.GOOD_TILL_DATE) {
                return "Expiration Time cannot be specified for " + request.getTimeInForce() + " order";
            }

            if (expireTime <= 0) {
                return "Expiration Time cannot be negative or zero";
            }
        }

        // Errors recorded while the custom attributes were parsed into the last order are reported
        // only after all field checks pass.
        if (((NOROrderEntryReq) getLastOrder()).hasError()) {
            return ((NOROrderEntryReq) getLastOrder()).getError().toString();
        }

        return null;
    }

    private static boolean isSupported(TimeInForce timeInForce) {
        return timeInForce == TimeInForce.DAY ||
               timeInForce == TimeInForce.GOOD_TILL_DATE ||
               timeInForce == TimeInForce.GOOD_TILL_CANCEL ||
               timeInForce == TimeInForce.IMMEDIATE_OR_CANCEL;
    }

    private static boolean isSupported(OrderType orderType) {
        return orderType == OrderType.MARKET || orderType == OrderType.LIMIT;
    }

    @Timestamp
    private long getExpirationTime(NORAlgorithm algorithm) {
        long expTime;

        // DAY orders expire at the market closing time for the last order's timestamp, and
        // GOOD_TILL_DATE orders at their own expire time.
        switch (getTimeInForce()) {
            case DAY:
                expTime = algorithm.getMarketClosingTime(getLastOrder().getTimestamp());
                break;

            case GOOD_TILL_DATE:
                expTime = getWorkingOrder().getExpireTime();

                if (expTime != Long.MIN_VALUE) {
                    break;
                }

            // GOOD_TILL_DATE without an expire time reaches here by falling through, e.g.
            // timestamp 1000 ms plus a 60 s timeout gives 61000.
            default:
                expTime = getLastOrder().getTimestamp() + algorithm.getSettings().getOrderExpirationTimeout().toMillis();
                break;
        }

        return expTime;
    }

    public boolean hasExpired(NORAlgorithm algorithm) {
        // An order whose expiration equals the current time already counts as expired.
        return getExpirationTime(algorithm) <= algorithm.getCurrentTime();
    }

    void scheduleExpirationTimer(Timer timer, NORAlgorithm algorithm) {
        assert expirationTimerJob == null : "Expiration timer has to be cleared first";

        expirationTime = getExpirationTime(algorithm);
        // The resume point is null because this class handles every expiration the same way.
        expirationTimerJob = timer.schedule(expirationTime,this,null);
    }

    void cancelTimersIfNecessary() {
        if (expirationTimerJob != null) {
            expirationTimerJob.cancel();
            expirationTimerJob = null;
            expirationTime = Long.MIN_VALUE;
        }
    }

    @Override
    public long onTimer(long currentTime, @Nullable Void resumePoint) {
        // The job fields are cleared before the matcher is notified, so the matcher may schedule a
        // new timer without tripping the assert in scheduleExpirationTimer.
        expirationTimerJob = null;
        expirationTime = Long.MIN_VALUE;

        if (instrumentData != null) {
            instrumentData.onExpiredOrderTimerFired(this);
        }

        return Long.MIN_VALUE;
    }

    long getCurrentQuoteId() {
        return currentQuoteId;
    }

    long assignCurrentQuoteId(long quoteId) {
        // Stores the id and returns it, so callers can assign and use it in one expression.
        return currentQuoteId = quoteId;
    }

    @Decimal
    long getQuoteSize() {
        return quoteSize;
    }

    void setQuoteSize(@Decimal long quoteSize) {
        this.quoteSize = quoteSize;
    }

    @Decimal
    long getLastOrderRemainingQuantity() {
        // A final order reports no remaining quantity, whatever its last quantity was.
        if (isFinal()) {
            return Decimal64Utils.ZERO;
        }

        // Last request's quantity minus everything executed, floored at zero: 100 ordered with 120
        // filled gives 0.
        return Decimal64Utils.max(Decimal64Utils.ZERO, Decimal64Utils.subtract(getLastOrder().getQuantity(), getTotalExecutedQuantity()));
    }

    public int incrementRejectCounter() {
        // Post-increment, so this returns the count from before this reject.
        return rejectCounter++;
    }

    public int getRejectCounter() {
        return rejectCounter;
    }

    public void setRejectCounter(int rejectCounter) {
        this.rejectCounter = rejectCounter;
    }
}
