/*
 * Runs a percent-of-volume slicing algorithm. processNewOrder validates each parent, resolves its
 * schedule and starts a repeating check point timer. At each check point the market volume traded
 * since the previous one becomes quantity released for trading, and child orders are submitted for
 * it. Market trades reach orders through PVOLInstrumentData, which also supplies the best quote
 * for optional passive child pricing; a second timer later moves such children back to the parent
 * limit. Parent replaces reprice active children. Child new, replace and cancel requests can be
 * sent to a configured default destination, and a CUSTOM order type becomes LIMIT or MARKET.
 */
package lansaren.ember.algorithm.pack.pvol;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.anvil.util.Factory;
import lansaren.anvil.util.annotation.Timestamp;
import lansaren.anvil.util.timer.TimerCallback;
import lansaren.ember.message.trade.MutableOrderCancelRequest;
import lansaren.ember.message.trade.MutableOrderNewRequest;
import lansaren.ember.message.trade.MutableOrderReplaceRequest;
import lansaren.ember.message.trade.OrderCancelRequest;
import lansaren.ember.message.trade.OrderNewRequest;
import lansaren.ember.message.trade.OrderReplaceRequest;
import lansaren.ember.message.trade.OrderType;
import lansaren.ember.message.trade.Side;
import lansaren.ember.service.algorithm.AlgorithmContext;
import lansaren.ember.service.algorithm.ChildOrder;
import lansaren.ember.algorithm.util.EligibleLPsInfo;
import lansaren.ember.service.algorithm.md.InstrumentDataFactory;
import lansaren.ember.service.algorithm.slicer.SlicingAlgoOrder;
import lansaren.ember.service.algorithm.slicer.SlicingAlgorithm;
import lansaren.ember.service.oms.cache.OrdersCacheSettings;
import lansaren.ember.util.CustomAttributeListBuilder;
import lansaren.gflog.Log;

import java.util.List;
import java.util.Random;

import javax.annotation.Nullable;

import static com.epam.deltix.dfp.Decimal64Utils.isEqual;
import static com.epam.deltix.dfp.Decimal64Utils.isGreater;
import static com.epam.deltix.dfp.Decimal64Utils.isGreaterOrEqual;
import static com.epam.deltix.dfp.Decimal64Utils.isLess;
import static com.epam.deltix.dfp.Decimal64Utils.isNaN;
import static com.epam.deltix.dfp.Decimal64Utils.isNonPositive;
import static com.epam.deltix.dfp.Decimal64Utils.isPositive;
import static com.epam.deltix.dfp.Decimal64Utils.toDouble;
import static java.lang.Long.MIN_VALUE;
import static java.lang.Math.min;

public class PVOLAlgorithm extends SlicingAlgorithm<PVOLOrder, PVOLInstrumentData> {

    /**
     * Source of slice interval jitter, seeded from nanoTime so separate runs draw different
     * sequences.
     */
    private final Random rnd = new Random(System.nanoTime());
    /**
     * Encoded destination for child requests; MIN_VALUE keeps whatever destination the base class
     * sets.
     */
    private final long defaultOrderDestination;
    /**
     * One builder serves every child request, so it is cleared before each use.
     */
    private final CustomAttributeListBuilder attrBuilder = new CustomAttributeListBuilder();

    /**
     * The callbacks are held in fields so each schedule call reuses the same lambda instead of
     * creating one.
     */
    private final TimerCallback<PVOLOrder> onOrderCheckPointCallback = (now, order) -> onCheckPoint(now, order);
    private final TimerCallback<ChildOrder<PVOLOrder>> onPassivePriceCallback = (now, child) -> onPassivePriceCallback(now, child);

    public PVOLAlgorithm(AlgorithmContext context, OrdersCacheSettings cacheSettings, long defaultOrderDestination) {
        super(context, cacheSettings);
        this.defaultOrderDestination = defaultOrderDestination;
    }

    Log getLogger() {
        return LOGGER;
    }

    @Override
    protected Factory<PVOLOrder> createParentOrderFactory() {
        return PVOLOrder::new;
    }

    @Override
    protected Factory<ChildOrder<PVOLOrder>> createChildOrderFactory() {
        return ChildOrder::new;
    }

    @Override
    protected InstrumentDataFactory<PVOLInstrumentData> createInstrumentDataFactory() {
        return PVOLInstrumentData::new;
    }


    /**
     * Validates the parent and resolves its schedule from Duration, StartTime and StopTime. It
     * returns a rejection text on the first rule that fails. On success it stores the slice
     * interval and stop time, schedules the first check point at the start time and hands over to
     * the base class.
     */
    @Override
    protected CharSequence processNewOrder(PVOLOrder parent, OrderNewRequest request) {
        // Look up instrument data
        PVOLInstrumentData instrument = get(parent.getSymbol());

        if (instrument == null) // can happen if symbol is invalid
            return "Unknown instrument";

        // Registering first links the order to this instrument data, which the getMinOrderSize
        // call on the next line reads.
        instrument.addOrder(parent);

        if (Decimal64Utils.isGreater(parent.getMinOrderSize(), parent.getMaxOrderQuantity()))
            return "Invalid order size (< minimum order size).";


        PVOLOrderParameters parameters = parent.getCurrentParameters();
        // Throughout, MIN_VALUE marks a parameter that was not supplied.
        if (parameters.getDuration() != MIN_VALUE) {
            if (parameters.getDuration() <= 0)
                return "Duration must be positive.";

            if (parameters.getStartTime() != MIN_VALUE && parameters.getStopTime() != MIN_VALUE)
                return "Duration, StartTime and StopTime cannot be specified all together.";
        }

        long currentTime = currentTime();

        // With Duration and no StopTime, the start defaults to now: at now 1000 with Duration 500,
        // start is 1000 and stop 1500.
        if (parameters.getStopTime() == MIN_VALUE) {
            if (parameters.getDuration() == MIN_VALUE)
                return "Either Duration or StopTime must be specified.";

            if (parameters.getStartTime() == MIN_VALUE)
                parameters.setStartTime(currentTime);

            parameters.setStopTime(parameters.getStartTime() + parameters.getDuration());
        } else if (parameters.getDuration() != MIN_VALUE) {
            parameters.setStartTime(parameters.getStopTime() - parameters.getDuration());
        } else {
            if (parameters.getStartTime() == MIN_VALUE)
                parameters.setStartTime(currentTime);

            parameters.setDuration(parameters.getStopTime() - parameters.getStartTime());
        }

        // A start in the past moves to now, and the duration shrinks so start plus duration still
        // equals stop, as the assertion below requires.
        if (parameters.getStartTime() < currentTime) {
            parameters.setStartTime(currentTime); // start immediately
            parameters.setDuration(parameters.getStopTime() - currentTime);
        }

        if (parameters.getStopTime() <= parameters.getStartTime())
            return "StopTime must be greater than StartTime and current time.";

        assert parameters.getStartTime() + parameters.getDuration() == parameters.getStopTime();

        if (isNaN(parameters.getPercent()))
            return "Percent parameter is required.";

        if (isNonPositive(parameters.getPercent()))
            return "Percent parameter must be a positive number.";

        if (isNaN(parameters.getParticipationVolume()))
            return "Participation Volume is required";

        if (isNonPositive(parameters.getParticipationVolume()))
            return "Participation Volume must be a positive number";

        // Interval variance is a percent of the slice interval, applied in getNextSliceInterval.
        if (parameters.getIntervalVariance() < 0 || parameters.getIntervalVariance() > 50)
            return "Interval variance must be a number between 0 and 50%";

        if (parameters.getPriceTimeout() != MIN_VALUE) {
            if (parameters.getPriceTimeout() < 0)
                return "Passive price duration must be positive.";

            if (parent.getOrderType() == OrderType.MARKET)
                return "Passive price duration does not apply for market orders";
        }

        // Percent sets the slice length as a share of the duration: 10 percent of 60000 gives
        // 6000. A result that rounds to zero, such as 0.001 percent of 400, is rejected.
        long sliceInterval = (Math.round(toDouble(parameters.getPercent()) * parameters.getDuration() / 100.0));
        if (sliceInterval <= 0)
            return "Resulting order interval is zero";

        parent.setSliceInterval(sliceInterval);

        parent.setStopTime(parameters.getStopTime());

        // The timer job is stored on the parent so cancel and deactivation can stop it.
        parent.setTimer(getTimer().schedule(parameters.getStartTime(), onOrderCheckPointCallback, parent));

        // complete process
        return super.processNewOrder(parent, request);
    }

    /**
     * Check point handler. It does nothing for a final parent and cancels the parent once the stop
     * time is reached. Otherwise it releases the volume share gathered since the last check point
     * and returns the next check point time. Returning MIN_VALUE ends the schedule.
     */
    private long onCheckPoint(@Timestamp long now, PVOLOrder parent) {
        if (parent.getState().isFinal())
            return MIN_VALUE;

        if (currentTime() >= parent.getStopTime()) {
            cancelAlgoOrder(parent, "Order timeout");
            return MIN_VALUE;
        }

        // Releasing also restarts monitoring. At the first check point monitoring has not started,
        // so nothing is released and volume counting begins from then.
        long intervalQuantity = parent.releaseIntervalQuantity();
        // Children go out only in the Normal phase. The released amount stays counted and can be
        // sent from a later check point.
        if (isPositive(intervalQuantity) && parent.getPhase() == SlicingAlgoOrder.Phase.Normal) {
            submitMoreChildrenIfNecessary(parent);
        }

        // With stop 20000, now 18000 and a next interval of 6000, the next check point is 20000,
        // where the order is cancelled.
        return min(parent.getStopTime(), currentTime() + parent.getNextSliceInterval(rnd));
    }

    /**
     * Submits at most one child for the released but undistributed quantity, after instrument
     * rounding and checks. A non-positive result means nothing can be sent.
     */
    @Override
    protected void submitMoreChildrenIfNecessary(PVOLOrder parent) {
        // Quantity to submit
        final long childQuantity = parent.getInstrumentData().roundAndCheckOrderQuantity(parent.getAvailableQuantity());
        if (isPositive(childQuantity)) {
            assert isGreaterOrEqual(childQuantity, parent.getMinOrderSize());

            MutableOrderNewRequest request = makeChildOrderRequest(parent);
            request.setQuantity(childQuantity);

            // modify price if necessary
            boolean passivePrice = false;
            // With a passive price timeout and a limit parent, a child priced more aggressively
            // than the best quote on its own side is sent at that quote: a buy limit of 101 with a
            // best bid of 100 goes out at 100.
            long passivePriceTimeout = parent.getCurrentParameters().getPriceTimeout();
            if (passivePriceTimeout != MIN_VALUE && request.hasLimitPrice()) {
                final long price = getOrCreate(parent.getSymbol(), parent.getInstrumentType()).getBestPrice(parent.getSide());
                if (isPositive(price) && isBetter(parent.getSide(), request.getLimitPrice(), price)) {
                    request.setLimitPrice(price);
                    passivePrice = true;
                }
            }

            EligibleLPsInfo eligibleExchanges = parent.getCurrentParameters().getEligibleExchanges();
            // Eligible exchanges, when set, travel as text in custom attribute 7002 on every
            // child.
            if (!eligibleExchanges.isEmpty())
                request.setAttributes(attrBuilder.clear().addText(7002, eligibleExchanges.asString()).build());

            ChildOrder<PVOLOrder> child = submit(parent, request);
            // Only children sent at a passive price get the timeout callback that restores the
            // parent limit.
            if (passivePrice)
                getTimer().schedule(currentTime() + passivePriceTimeout, onPassivePriceCallback, child);

        } else if (parent.isFinal() == false && parent.hasActiveChildren() == false) {
            if (isGreaterOrEqual(parent.getReleasedQuantity(), parent.getWorkingQuantity())) {
                cancelAlgoOrder(parent, "Remaining quantity < minimum order size.");
            }
        }

    }

    /**
     * Runs once. A child that is still active with quantity left is repriced to the parent's
     * current working limit. MIN_VALUE stops any repeat.
     */
    private long onPassivePriceCallback(@Timestamp long now, ChildOrder<PVOLOrder> child) {
        if (child.isActive()) {
            // set aggressive price
            if (isPositive(child.getRemainingQuantity())) {
                LOGGER.info("Updating price of the child order %s after passive price timeout").with(child.getOrderId());

                MutableOrderReplaceRequest replaceRequest = makeReplaceRequest(child);
                replaceRequest.setLimitPrice(child.getParent().getWorkingOrder().getLimitPrice());
                replace(child, replaceRequest);
            }
        }
        return MIN_VALUE;
    }

    @Override
    protected CharSequence processCancel(PVOLOrder parent, OrderCancelRequest request) {
        // The check point timer stops before the base cancel runs, so no further check points
        // fire.
        parent.getTimer().cancel();
        return super.processCancel(parent, request);
    }

    /**
     * Rejects an order type change, a quantity under the instrument minimum, or a quantity below
     * what is already released. Otherwise it checks any new attributes through the parameters, and
     * returns null when none are sent.
     */
    @Override
    protected CharSequence processReplace(PVOLOrder parent, OrderReplaceRequest request) {

        if (request.hasOrderType() && request.getOrderType() != parent.getOrderType())
            return "Order type cannot be modified.";

        if (isGreater(parent.getMinOrderSize(), request.getQuantity()))
            return "Invalid order size (< minimum order size).";

        // With 300 released, a replace down to 250 is rejected, because released quantity is never
        // taken back.
        if (isLess(request.getQuantity(), parent.getReleasedQuantity()))
            return "Order size is less than quantity already distributed";

        return request.hasAttributes() ? parent.getCurrentParameters().validateReplacementAttributes(request.getAttributes()) : null;
    }

    @Override
    protected void onPrepareReplace(PVOLOrder parent, OrderReplaceRequest request) {
    }

    /**
     * Runs on the leader only. If the committed limit differs from the current working limit, each
     * active child with remaining quantity is replaced at the new limit with its own working
     * quantity. The eligible exchanges attribute is sent again.
     */
    @Override
    protected void commitReplace(PVOLOrder parent) {
        if (!isLeader())
            return;

        if (!parent.hasActiveChildren())
            return;

        long newPrice = parent.getCommitLimitOrder().getLimitPrice();
        if (isEqual(parent.getWorkingOrder().getLimitPrice(), newPrice) == false) {
            EligibleLPsInfo eligibleExchanges = parent.getCurrentParameters().getEligibleExchanges();

            List<ChildOrder> activeChildren = parent.getActiveChildren();
            for (int i = 0, cnt = activeChildren.size(); i < cnt; i++) {
                final ChildOrder activeChild = activeChildren.get(i);
                if (isPositive(activeChild.getRemainingQuantity())) {
                    MutableOrderReplaceRequest replaceRequest = makeReplaceRequest(activeChild);
                    replaceRequest.setLimitPrice(newPrice);
                    replaceRequest.setQuantity(activeChild.getWorkingQuantity());

                    if (!eligibleExchanges.isEmpty())
                        replaceRequest.setAttributes(attrBuilder.clear().addText(7002, eligibleExchanges.asString()).build());

                    replace(activeChild, replaceRequest);
                }
            }
        }
    }

    /**
     * Adds the default destination when configured, and turns a CUSTOM type into LIMIT when a
     * limit price is present, MARKET otherwise.
     */
    @Override
    protected MutableOrderNewRequest makeChildOrderRequest(PVOLOrder parent) {
        MutableOrderNewRequest request = super.makeChildOrderRequest(parent);
        if (defaultOrderDestination != MIN_VALUE)
            request.setDestinationId(defaultOrderDestination);

        if (request.getOrderType() == OrderType.CUSTOM)
            request.setOrderType(request.hasLimitPrice() ? OrderType.LIMIT : OrderType.MARKET);

        return request;
    }

    /**
     * True when price1 is more aggressive than price2: higher for a buy, lower for any other side.
     */
    private static boolean isBetter(Side side, @Decimal long price1, @Decimal long price2) {
        return side == Side.BUY
                ? isGreater(price1, price2)
                : isLess(price1, price2);
    }

    /**
     * Replacements get the same destination and order type adjustments as new child requests.
     */
    @Override
    protected MutableOrderReplaceRequest makeReplaceRequest(ChildOrder<PVOLOrder> order) {
        MutableOrderReplaceRequest request = super.makeReplaceRequest(order);
        if (defaultOrderDestination != MIN_VALUE)
            request.setDestinationId(defaultOrderDestination);

        if (request.getOrderType() == OrderType.CUSTOM)
            request.setOrderType(request.hasLimitPrice() ? OrderType.LIMIT : OrderType.MARKET);

        return request;
    }

    /**
     * Cancels go to the same default destination as the child requests they target.
     */
    @Override
    protected MutableOrderCancelRequest makeCancelRequest(ChildOrder<PVOLOrder> order, @Nullable CharSequence reason) {
        MutableOrderCancelRequest request = super.makeCancelRequest(order, reason);
        if (defaultOrderDestination != MIN_VALUE)
            request.setDestinationId(defaultOrderDestination);

        return request;
    }

}
