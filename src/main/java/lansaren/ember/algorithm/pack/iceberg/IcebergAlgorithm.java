/*
 * Runs an iceberg strategy that works a parent limit order through child limit orders, each sized
 * around the parent's display quantity and varied at random when a quantity variance is set. New
 * and replace requests are checked before anything reaches the base slicer. A set duration
 * schedules a cancel timer on the parent, and a set interval makes children go out one at a time
 * through a timer. The timer callbacks, submitMoreChildrenIfNecessary and commitReplace all share
 * the parent's child job, cancel job and active child list. When a default destination is
 * configured, every child new, replace and cancel request is sent to it.
 */
package lansaren.ember.algorithm.pack.iceberg;

import com.epam.deltix.dfp.Decimal;

import lansaren.anvil.util.Factory;
import lansaren.anvil.util.annotation.Duration;
import lansaren.anvil.util.annotation.Timestamp;
import lansaren.anvil.util.timer.TimerCallback;
import lansaren.ember.message.trade.MutableOrderCancelRequest;
import lansaren.ember.message.trade.MutableOrderNewRequest;
import lansaren.ember.message.trade.MutableOrderReplaceRequest;
import lansaren.ember.message.trade.OrderNewRequest;
import lansaren.ember.message.trade.OrderReplaceRequest;
import lansaren.ember.message.trade.OrderType;
import lansaren.ember.service.algorithm.AlgorithmContext;
import lansaren.ember.service.algorithm.ChildOrder;
import lansaren.ember.algorithm.util.EligibleLPsInfo;
import lansaren.ember.service.algorithm.md.AlgoInstrumentData;
import lansaren.ember.service.algorithm.md.InstrumentDataFactory;
import lansaren.ember.service.algorithm.slicer.SlicingAlgoOrder;
import lansaren.ember.service.algorithm.slicer.SlicingAlgorithm;
import lansaren.ember.service.data.OrderEntryReq;
import lansaren.ember.service.oms.cache.OrdersCacheSettings;
import lansaren.ember.util.CustomAttributeListBuilder;

import java.util.Random;

import javax.annotation.Nullable;

import static com.epam.deltix.dfp.Decimal64Utils.add;
import static com.epam.deltix.dfp.Decimal64Utils.fromDouble;
import static com.epam.deltix.dfp.Decimal64Utils.isGreater;
import static com.epam.deltix.dfp.Decimal64Utils.isGreaterOrEqual;
import static com.epam.deltix.dfp.Decimal64Utils.isLess;
import static com.epam.deltix.dfp.Decimal64Utils.isNotEqual;
import static com.epam.deltix.dfp.Decimal64Utils.isPositive;
import static com.epam.deltix.dfp.Decimal64Utils.max;
import static com.epam.deltix.dfp.Decimal64Utils.min;
import static com.epam.deltix.dfp.Decimal64Utils.multiply;
import static com.epam.deltix.dfp.Decimal64Utils.subtract;

public class IcebergAlgorithm extends SlicingAlgorithm<IcebergOrder, AlgoInstrumentData> {
    /**
     * Seeded from the clock, so varied sizes and delays differ from run to run; it drives both
     * getDisplayQuantity and getOrderInterval.
     */
    private final Random rnd = new Random(System.nanoTime());
    private final long defaultOrderDestination;
    /**
     * One builder is reused for every child new and replace request, so it is cleared before each
     * use.
     */
    private final CustomAttributeListBuilder attrBuilder = new CustomAttributeListBuilder();

    public IcebergAlgorithm(AlgorithmContext context, OrdersCacheSettings cacheSettings, long defaultOrderDestination) {
        super(context, cacheSettings);

        this.defaultOrderDestination = defaultOrderDestination;
    }

    @Override
    protected Factory<IcebergOrder> createParentOrderFactory() {
        return IcebergOrder::new;
    }

    @Override
    protected Factory<ChildOrder<IcebergOrder>> createChildOrderFactory() {
        return ChildOrder::new;
    }

    @Override
    protected InstrumentDataFactory<AlgoInstrumentData> createInstrumentDataFactory() {
        return AlgoInstrumentData::new;
    }

    @Override
    protected CharSequence   processNewOrder(IcebergOrder parent, OrderNewRequest request) {
        // Only these two parent types are accepted, but children are always sent as LIMIT orders
        // at the parent's limit price.
        if (request.getOrderType() != OrderType.CUSTOM && request.getOrderType() != OrderType.LIMIT)
            return "Only CUSTOM or LIMIT orders are expected.";

        if (!request.hasLimitPrice())
            return "Limit price must be provided.";

        // The instrument is stored on the parent because processReplace later reads it from there
        // rather than looking it up again.
        AlgoInstrumentData instrument = get(parent.getSymbol());
        if (instrument == null)
            return "Unknown instrument";
        else
            parent.setInstrument(instrument);

        if (!isPositive(request.getQuantity()))
            return "Invalid order size";
        // The order must be at least the minimum size; rounding to the instrument precision must
        // also leave a positive amount.
        if (isGreater(parent.getMinOrderSize(), request.getQuantity()))
            return "Invalid order size (< minimum order size).";
        if (!isPositive(parent.roundOrderQuantity(request.getQuantity())))
            return "Order size is too small for " + parent.getSymbol() + " order size precision";

        // The display quantity comes from the parent, not from the request; it passes through the
        // same three checks as the order size.
        if (!isPositive(parent.getDisplayQuantity()))
            return "Invalid display quantity";
        if (isGreater(parent.getMinOrderSize(), parent.getDisplayQuantity()))
            return "Invalid display quantity (< minimum order size).";
        if (!isPositive(parent.roundOrderQuantity(parent.getDisplayQuantity())))
            return "Display quantity is too small for " + parent.getSymbol() + " order size precision";

        IcebergOrderParameters parameters = parent.getCurrentParameters();

        long maxInterval = parameters.getMaxInterval();
        long minInterval = parameters.getMinInterval();
        // A negative interval means it was not given (the parameter default is -1), so the
        // ordering check runs only when both are set.
        if (maxInterval >= 0 && minInterval >= 0 && maxInterval < minInterval) {
            return "Maximum interval parameter cannot be less than minimum interval";
        }

        if (parameters.getQuantityVariance() < 0 || parameters.getQuantityVariance() > 100) {
            return "Quantity variance must be a number between 0 and 100%";
        }

        long duration = parameters.getDuration();
        // Long.MIN_VALUE is the "no duration" value set by the parameters' defaults and reset.
        if (duration != Long.MIN_VALUE) {
            if (duration <= 0)
                return "Duration must be positive.";

            // An unset interval is -1, so it never blocks a positive duration; with duration 10000
            // and maxInterval 10000 the order is rejected, with 10001 it passes.
            if (duration <= maxInterval || duration <= minInterval) {
                return "Duration must be greater than child order interval";
            }

            // schedule background cancel
            parent.setCancelJob(getTimer().schedule(getClock().time() + duration, cancelOrderCallback, parent));
        }

        // The base slicer is reached only after every check has passed and any expiry timer is
        // scheduled.
        return super.processNewOrder(parent, request);
    }

    @Override
    protected CharSequence processReplace(IcebergOrder parent, OrderReplaceRequest request) {
        AlgoInstrumentData instrument = parent.getInstrument();
        if (instrument == null)
            return "Unknown instrument";

        if (request.hasOrderType() && request.getOrderType() != parent.getOrderType())
            return "Order type cannot be modified.";

        if (!request.hasLimitPrice())
            return "Limit price must be provided.";

        if (!isPositive(request.getQuantity()))
            return "Invalid order size";
        if (isGreater(parent.getMinOrderSize(), request.getQuantity()))
            return "Invalid order size (< minimum order size).";
        if (!isPositive(parent.roundOrderQuantity(request.getQuantity())))
            return "Order size is too small for " + parent.getSymbol() + " order size precision";

        if (!isPositive(parent.getDisplayQuantity()))
            return "Invalid display quantity";
        if (isGreater(parent.getMinOrderSize(), parent.getDisplayQuantity()))
            return "Invalid display quantity (< minimum order size).";
        if (!isPositive(parent.roundOrderQuantity(parent.getDisplayQuantity())))
            return "Display quantity is too small for " + parent.getSymbol() + " order size precision";

        // A new size equal to the executed quantity passes; executed 300 with a new size of 250 is
        // rejected.
        if (isLess(request.getQuantity(), parent.getTotalExecutedQuantity()))
            return "Order size is less than quantity already executed";

        // Null here means the replace is accepted.
        CharSequence rejectCause = null;
        if (request.hasAttributes()) {
            rejectCause = parent.getCurrentParameters().validateReplacementAttributes(request.getAttributes());
        }

        return rejectCause;
    }

    @Override
    protected void onLeaderState(IcebergOrder parent) {
        // for synthetic orders we should process their lifecycle
        AlgoInstrumentData instrument = get(parent.getSymbol());
        if (instrument == null)
            throw new IllegalStateException("Can't find instrument for order " + parent);
        else
            parent.setInstrument(instrument);

        long duration = parent.getCurrentParameters().getDuration();
        if (duration != Long.MIN_VALUE) {
            long expirationTime = parent.getSubmissionTime() + duration;
            if (expirationTime <= getClock().time()) {
                gotoState(parent, SlicingAlgoOrder.Phase.ProcessingCancel, "Order expired");
                return;
            }

            // The remaining lifetime is kept: at time 1200 the timer still fires at 1500.
            parent.setCancelJob(getTimer().schedule(expirationTime, cancelOrderCallback, parent));
        }

        super.onLeaderState(parent);
    }

    @Override
    protected MutableOrderNewRequest   makeChildOrderRequest(IcebergOrder icebergOrder) {
        MutableOrderNewRequest request = super.makeChildOrderRequest(icebergOrder);
        if (defaultOrderDestination != Long.MIN_VALUE)
            request.setDestinationId(defaultOrderDestination);
        return request;
    }

    @Override
    protected MutableOrderReplaceRequest   makeReplaceRequest(ChildOrder<IcebergOrder> order) {
        MutableOrderReplaceRequest request = super.makeReplaceRequest(order);
        if (defaultOrderDestination != Long.MIN_VALUE)
            request.setDestinationId(defaultOrderDestination);
        return request;
    }

    @Override
    protected MutableOrderCancelRequest    makeCancelRequest(ChildOrder<IcebergOrder> order, @Nullable CharSequence reason) {
        MutableOrderCancelRequest request = super.makeCancelRequest(order, reason);
        if (defaultOrderDestination != Long.MIN_VALUE)
            request.setDestinationId(defaultOrderDestination);
        return request;
    }

    @Decimal
    private long getDisplayQuantity(IcebergOrder order) {
        long displayQuantity = order.getDisplayQuantity();

        double quantityVariance = order.getCurrentParameters().getQuantityVariance();
        if (quantityVariance > 0) {
            double varianceCoeff = 1 + (rnd.nextBoolean() ? 1 : -1) * rnd.nextDouble() * quantityVariance / 100;
            // The rounded result is raised to at least the minimum order size. If it still is not
            // positive (for example a zero minimum and rounding to zero), the unvaried display
            // quantity is kept.
            long adjustedQuantity = max(order.getMinOrderSize(), order.roundOrderQuantity(multiply(displayQuantity, fromDouble(varianceCoeff))));
            if (isPositive(adjustedQuantity)) {
                displayQuantity = adjustedQuantity;
            }
        }

        return displayQuantity;
    }

    @Duration
    private long getOrderInterval(IcebergOrder parent) {
        long minInterval = parent.getCurrentParameters().getMinInterval();
        long maxInterval = parent.getCurrentParameters().getMaxInterval();

        if (minInterval < 0 && maxInterval < 0)
            return -1;

        long interval = minInterval < 0 ? 0 : minInterval;
        if (maxInterval >= 0)
            interval += (rnd.nextDouble() * (maxInterval - interval));

        return interval;
    }

    @Override
    protected void submitMoreChildrenIfNecessary(IcebergOrder parent) {
        assert (isLeader()) : "This method should never be called for the follower";

        // A non-negative interval puts the order into paced mode: at most one child works at a
        // time, and the next one waits on a timer.
        long interval = getOrderInterval(parent);
        if (interval >= 0) {
            // In paced mode, nothing new is scheduled while a child is working or a submit job is
            // already pending.
            if (parent.hasActiveChildren() || parent.isChildJobScheduled())
                return;

            if (isLess(parent.getRemainingQuantity(), parent.getMinOrderSize())) {
                cancelAlgoOrder(parent, "Remaining quantity is less than minimum order size");
                return;
            }

            // The first scheduled child of an order goes out with no delay; only later children
            // wait the random interval.
            if (!parent.hadChildJob())
                interval = 0;

            parent.setChildJob(getTimer().schedule(getClock().time() + interval, submitChildCallback, parent));
        }
        else
            submitNextChildOrder(getClock().time(), parent);
    }

    private
    @Timestamp
    long submitNextChildOrder(long now, IcebergOrder parent) {
        // The order is cancelled for a small remainder only when nothing is still working, so
        // working children can finish first.
        if (!parent.hasActiveChildren() && isLess(parent.getRemainingQuantity(), parent.getMinOrderSize())) {
            cancelAlgoOrder(parent, "Remaining quantity is less than minimum order size");
            return Long.MIN_VALUE;
        }

        // The child tops the market back up to the visible size. With remaining 5000, a varied
        // display of 1000 and 300 still open on working children, the child is 700; when 1000 or
        // more is already open, nothing is sent.
        long availableQuantity = min(parent.getRemainingQuantity(), getDisplayQuantity(parent));
        long quantityOnTheMarket = parent.getMaxRemainingChildrenQuantity();

        if (isGreater(availableQuantity, quantityOnTheMarket)) {
            long childQuantity = parent.roundOrderQuantity(subtract(availableQuantity, quantityOnTheMarket));
            // The gap can round down below the minimum order size; then nothing is sent.
            if (isPositive(childQuantity) && isGreaterOrEqual(childQuantity, parent.getMinOrderSize())) {
                MutableOrderNewRequest childRequest = makeChildOrderRequest(parent);
                childRequest.setOrderType(OrderType.LIMIT);
                childRequest.setQuantity(childQuantity);
                // The child price follows the parent's current working limit price, so later price
                // changes go through commitReplace.
                childRequest.setLimitPrice(parent.getWorkingOrder().getLimitPrice());

                EligibleLPsInfo eligibleExchanges = parent.getCurrentParameters().getEligibleExchanges();
                if (!eligibleExchanges.isEmpty()) {
                    // 7002: eligible LPs attribute
                    childRequest.setAttributes(attrBuilder.clear().addText(7002, eligibleExchanges.asString()).build());
                }

                submit(parent, childRequest);
            }
            else if (!parent.hasActiveChildren()) {
                cancelAlgoOrder(parent, "Remaining quantity is less than minimum order size"); //TODO: catch rejects when sending orders and change this message
            }
        }

        // Clearing the job lets submitMoreChildrenIfNecessary schedule the next child; the early
        // cancel above returns before this line.
        parent.setChildJob(null);
        return Long.MIN_VALUE;
    }

    @Override
    protected void commitReplace(IcebergOrder parent) {
        if (!isLeader())
            return;

        if (!parent.hasActiveChildren())
            return;

        assert (parent.getActiveChildren().size() == 1) : "At most one child order must remain when order reached CommitingReplace phase.";

        ChildOrder<IcebergOrder> remainingChild = parent.getActiveChildren().get(0);

        OrderEntryReq commitReq = parent.getCommitLimitOrder();

        long availableQuantity = subtract(commitReq.getQuantity(), parent.getTotalExecutedQuantity());
        // A non-positive display quantity on the commit request leaves the visible amount capped
        // only by the unfilled size.
        if (isPositive(commitReq.getDisplayQuantity())) {
            availableQuantity = min(availableQuantity, commitReq.getDisplayQuantity());
        }

        // The replacement leaves less than a valid child, so the whole order is cancelled rather
        // than amended.
        if (!isPositive(availableQuantity) || !isGreaterOrEqual(availableQuantity, parent.getMinOrderSize())) {
            cancelAlgoOrder(parent, "Remaining quantity is less than minimum order size");
            return;
        }

        long childQuantity = parent.roundOrderQuantity(add(availableQuantity, remainingChild.getTotalExecutedQuantity()));
        long newPrice = commitReq.getLimitPrice();

        // A replace is sent only when the size or the price actually changes, so an attribute-only
        // replace produces no child traffic.
        if (isNotEqual(childQuantity, remainingChild.getWorkingQuantity()) || isNotEqual(newPrice, remainingChild.getWorkingOrder().getLimitPrice())) {
            MutableOrderReplaceRequest replaceRequest = makeReplaceRequest(remainingChild);
            replaceRequest.setQuantity(childQuantity);
            replaceRequest.setLimitPrice(newPrice);
            replaceRequest.setOrderType(OrderType.LIMIT);

            EligibleLPsInfo eligibleExchanges = parent.getCurrentParameters().getEligibleExchanges();
            if (!eligibleExchanges.isEmpty()) {
                // 7002: eligible LPs attribute
                replaceRequest.setAttributes(attrBuilder.clear().addText(7002, eligibleExchanges.asString()).build());
            }

            replace(remainingChild, replaceRequest);
        }
    }

    private
    @Timestamp
    @SuppressWarnings("UnusedDeclaration")
    long onOrderTimeout(long now, IcebergOrder parent) {
        if (parent.isActive()) {
            parent.setChildJob(null);
            cancelAlgoOrder(parent, "Order expired");
        }

        return Long.MIN_VALUE;
    }

    /**
     * These callbacks are created once per algorithm and send timer events back into the private
     * handlers with the parent order as payload.
     */
    private final TimerCallback<IcebergOrder> cancelOrderCallback = (now, order) -> onOrderTimeout(now, order);
    private final TimerCallback<IcebergOrder> submitChildCallback = (now, order) -> submitNextChildOrder(now, order);
}
