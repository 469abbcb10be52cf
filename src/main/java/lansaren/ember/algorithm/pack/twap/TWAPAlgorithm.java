/*
 * Runs time-weighted slicing of a parent limit order. A new order has its start, stop and duration
 * resolved and checked, its quantity split into clips, and a timer scheduled at the start time.
 * Each timer checkpoint advances the clip index, sends more children while the parent is in the
 * Normal phase, and returns the next clip time, cancelling the parent once clips or time run out.
 * Market updates from TWAPInstrumentData call onBestBidOffer, which drives a price change through
 * the replace phases; commitReplace then reprices the single remaining child and may add one more.
 * Children are split into an active slice at the market price and a passive slice at the base
 * price.
 */
package lansaren.ember.algorithm.pack.twap;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.anvil.util.Factory;
import lansaren.anvil.util.annotation.Timestamp;
import lansaren.anvil.util.timer.TimerCallback;
import lansaren.ember.message.smd.InstrumentType;
import lansaren.ember.message.trade.MutableOrderNewRequest;
import lansaren.ember.message.trade.MutableOrderReplaceRequest;
import lansaren.ember.message.trade.OrderCancelRequest;
import lansaren.ember.message.trade.OrderNewRequest;
import lansaren.ember.message.trade.OrderReplaceRequest;
import lansaren.ember.message.trade.OrderType;
import lansaren.ember.service.algorithm.AlgorithmContext;
import lansaren.ember.service.algorithm.ChildOrder;
import lansaren.ember.algorithm.util.EligibleLPsInfo;
import lansaren.ember.service.algorithm.md.InstrumentDataFactory;
import lansaren.ember.service.algorithm.slicer.SlicingAlgoOrder;
import lansaren.ember.service.algorithm.slicer.SlicingAlgorithm;
import lansaren.ember.service.oms.cache.OrdersCacheSettings;
import lansaren.ember.util.CustomAttributeListBuilder;
import lansaren.gflog.Log;

import java.util.Random;

/**
 * Time Weighted Average Price algorithm.
 */
@SuppressWarnings("unused")
class TWAPAlgorithm extends SlicingAlgorithm<TWAPOrder, TWAPInstrumentData> {

    /**
     * Seeded from nanoTime and shared by clip quantity computation and next-clip-time calculation,
     * so the variances differ from run to run.
     */
    private final Random                            rnd = new Random (System.nanoTime ());
    /**
     * Destination id put on every new and replacement child; Long.MIN_VALUE means the destination
     * is left unset.
     */
    private final long                              defaultOrderDestination;
    /**
     * One builder is reused for every child; each use clears it first, so attributes from an
     * earlier request are not carried over.
     */
    private final CustomAttributeListBuilder        attrBuilder = new CustomAttributeListBuilder();

    /**
     * One callback instance serves all parents; the parent given to schedule comes back as the
     * second argument and is handed to onCheckPoint.
     */
    private final TimerCallback<TWAPOrder>       onOrderCheckPointCallback =
            (@Timestamp long now, TWAPOrder parent) -> onCheckPoint(now, parent)
            ;

    public TWAPAlgorithm(AlgorithmContext context, OrdersCacheSettings cacheSettings, long defaultOrderDestination) {
        super(context, cacheSettings);
        this.defaultOrderDestination = defaultOrderDestination;
    }

    Log getLogger() {
        return LOGGER;
    }

    @Override
    protected Factory<TWAPOrder> createParentOrderFactory() {
        return () -> new TWAPOrder(this);
    }


    @Override
    protected Factory<ChildOrder<TWAPOrder>> createChildOrderFactory() {
        return ChildOrder::new;
    }

    @Override
    protected InstrumentDataFactory<TWAPInstrumentData> createInstrumentDataFactory() {
        return (CharSequence symbol, InstrumentType instrumentType) -> new TWAPInstrumentData(symbol, instrumentType, this);
    }

    @Override
    protected CharSequence processNewOrder(TWAPOrder parent, OrderNewRequest request) {
        // An unknown symbol is rejected before the parent is registered anywhere.
        TWAPInstrumentData instrument = get(parent.getSymbol());
        if (instrument == null)
            return "Unknown instrument";

        // Registers the parent so market updates on its symbol reach onBestBidOffer, and links the
        // instrument back to the order.
        instrument.addOrder(parent);

        if (!automaticOrderNewEvent)
            sendPendingNewEvent(parent);

        parent.initializeParameters(request);

        TWAPOrderParameters parameters = parent.getCurrentParameters();

        // Long.MIN_VALUE marks a time parameter the client left out. A given duration must be
        // positive and, when start and stop are both given too, must equal stop minus start.
        if (parameters.getDuration() != Long.MIN_VALUE) {
            if (parameters.getDuration() <= 0)
                return "Duration must be positive";

            if (parameters.getStartTime() != Long.MIN_VALUE && parameters.getStopTime() != Long.MIN_VALUE &&
                    parameters.getDuration() != (parameters.getStopTime() - parameters.getStartTime())) {
                return "Contradictory Duration, StartTime, and StopTime";
            }
        }

        long currentTime = currentTime();

        // Fills in whichever of start, stop and duration is missing. Example: stop 1000 and
        // duration 300 with no start gives start 700; stop alone gives start now and duration stop
        // minus now.
        if (parameters.getStopTime() == Long.MIN_VALUE) {
            if (parameters.getStartTime() == Long.MIN_VALUE) {
                parameters.setStartTime(currentTime);
            }
            if (parameters.getDuration() == Long.MIN_VALUE) {
                return "Either Duration or StopTime must be specified";
            }
            parameters.setStopTime(parameters.getStartTime() + parameters.getDuration());
        } else if (parameters.getStartTime() == Long.MIN_VALUE) {
            if (parameters.getDuration() == Long.MIN_VALUE) {
                parameters.setStartTime(currentTime);
                parameters.setDuration(parameters.getStopTime() - parameters.getStartTime());
            } else {
                parameters.setStartTime(parameters.getStopTime() - parameters.getDuration());
            }
        } else if (parameters.getDuration() == Long.MIN_VALUE) {
            parameters.setDuration(parameters.getStopTime() - parameters.getStartTime());
        }

        if (parameters.getStopTime() < currentTime) {
            return "StopTime in the past";
        }

        // A start in the past is moved to now and the duration shrunk, keeping start + duration =
        // stop. Example: start 700, stop 1000, now 800 gives start 800, duration 200.
        if (parameters.getStartTime() < currentTime) {
            parameters.setStartTime(currentTime);
            parameters.setDuration(parameters.getStopTime() - currentTime);
        }

        /* At this point start time, duration and stop time are consistent */
        assert(parameters.getStartTime() + parameters.getDuration() == parameters.getStopTime());

        // Still possible when stop equals now, or when a given start equals the given stop.
        if (parameters.getStopTime() <= parameters.getStartTime()) {
            return "StopTime must be after StartTime";
        } else if (!request.hasLimitPrice()) {
            return "Must specify LimitPrice";
        }

        if (Decimal64Utils.isNaN(parameters.getPercent())) {
            return "DripPercentage parameter is required.";
        }

        // Both variances are percentages, accepted from 0 to 50 inclusive.
        if (parameters.getIntervalVariance() < 0 || parameters.getIntervalVariance() > 50) {
            return "Interval variance must be a number between 0 and 50%";
        }

        if (parameters.getQuantityVariance() < 0 || parameters.getQuantityVariance() > 50) {
            return "Quantity variance must be a number between 0 and 50%";
        }

        // Clips are computed from the working quantity and resolved parameters before the timer is
        // set, so the first checkpoint has a clip schedule to follow.
        parent.computeClipQuantities(parent.getWorkingQuantity(), parameters, this.rnd);

        // The first checkpoint fires at the resolved start time; the handle is kept on the parent
        // so processCancel can stop it.
        parent.setTimer (getTimer ().schedule (parameters.getStartTime(), onOrderCheckPointCallback, parent));

        // The base class is reached only after every check passes; any earlier returned string
        // rejects the order.
        return super.processNewOrder(parent, request);
    }

    /**
     * Returns the next clip time from the parent, or Long.MIN_VALUE when the parent is final, is
     * cancelled here, or fails.
     */
    private long onCheckPoint(@Timestamp long now, TWAPOrder parent) {
        try {
            if (parent.getState().isFinal()) {
                return Long.MIN_VALUE;
            }

            final int nextClipIndex = parent.getClipIndex() + 1;

            // Example: with 5 clips and clip index 4, the next index is 5, so the parent is
            // cancelled; reaching the stop time cancels it too.
            if (nextClipIndex >= parent.getClipCount() || currentTime() >= parent.getCurrentParameters().getStopTime()) {
                cancelAlgoOrder(parent, "Order time span ended");
                return Long.MIN_VALUE;
            }

            parent.setClipIndex(nextClipIndex);

            // Outside the Normal phase the index still advances but no children are sent;
            // commitReplace sizes children itself when the replace completes.
            if (parent.getPhase() == SlicingAlgoOrder.Phase.Normal) {
                submitMoreChildrenIfNecessary(parent);
            }

            return parent.getNextClipTime(rnd);
        }
        catch (Exception ex) {
            // Any exception cancels the parent with the message as reason instead of returning a
            // next checkpoint time.
            getLogger().error("Order failed during timer checkpoint: ").with(ex);
            cancelAlgoOrder(parent, "Failed at checkpoint: " + ex.getMessage());
            return Long.MIN_VALUE;
        }
    }


    /**
     * Builds a limit child from the parent's request template with the given quantity and price,
     * then applies the default destination and eligible liquidity providers.
     */
    protected ChildOrder<TWAPOrder> submitLimit(TWAPOrder parent, @Decimal long quantity, @Decimal long limitPrice) {
        final MutableOrderNewRequest request = makeChildOrderRequest(parent);

        request.setOrderType(OrderType.LIMIT);
        request.setQuantity(quantity);
        request.setLimitPrice(limitPrice);

        if (defaultOrderDestination != Long.MIN_VALUE)
            request.setDestinationId(defaultOrderDestination);

        final EligibleLPsInfo eligibleExchanges = parent.getCurrentParameters().getEligibleLPs();

        // custom attribute 7002 carries the eligible liquidity providers
        if (!eligibleExchanges.isEmpty())
            request.setAttributes(attrBuilder.clear().addText(7002, eligibleExchanges.asString()).build());

        return submit(parent, request);
    }

    /**
     * Reprices and resizes an existing child, applying the same destination and eligible-provider
     * rules as submitLimit.
     */
    protected void submitReplace(ChildOrder<TWAPOrder> child, @Decimal long quantity, @Decimal long limitPrice) {
        MutableOrderReplaceRequest request = makeReplaceRequest(child);

        request.setLimitPrice(limitPrice);
        request.setQuantity(quantity);

        if (defaultOrderDestination != Long.MIN_VALUE)
            request.setDestinationId(defaultOrderDestination);

        final EligibleLPsInfo eligibleExchanges = child.getParent().getCurrentParameters().getEligibleLPs();

        if (!eligibleExchanges.isEmpty())
            request.setAttributes(attrBuilder.clear().addText(7002, eligibleExchanges.asString()).build());

        replace(child, request);
    }

    /**
     * Process best bid/offer and enforce order price change if necessary.
     */
    void onBestBidOffer(TWAPOrder parent) {
        // Only the leader reacts to market data; other instances leave price changes to it.
        if (!isLeader())
            return;

        // Repricing is considered only for an active parent in the Normal phase that still has
        // working children.
        if (parent.isActive() && parent.getPhase() == SlicingAlgoOrder.Phase.Normal &&
                parent.hasActiveChildren()) {
            long basePrice = parent.computeBasePrice(parent.getWorkingOrder().getLimitPrice());

            if (parent.isMoreAggressive(basePrice)) {
                LOGGER.info().append('[').append(parent.getOrderId()).append("] Enforcing order price change to ").appendDecimal64(basePrice).commit();

                // Pending parameters are copied from current ones, so the forced replace keeps
                // every parameter and only the price is re-evaluated.
                parent.getPendingParameters().copyFrom(parent.getCurrentParameters());

                // With several children the extras must be dealt with first, so the parent goes
                // through PreparingReplace; a single child can go straight to CommittingReplace.
                if (parent.getActiveChildren().size() > 1) {
                    // keep the oldest order
                    leaveOnlyOldestChild(parent);

                    gotoState(parent, SlicingAlgoOrder.Phase.PreparingReplace, "Adjusting limit price.");
                }
                else {
                    gotoState(parent, SlicingAlgoOrder.Phase.CommittingReplace, "Adjusting limit price.");
                }
            }
        }
    }

    @Override
    protected CharSequence processCancel(TWAPOrder parent, OrderCancelRequest request) {
        // The timer is cancelled first so no checkpoint sends new children while the cancel is in
        // progress.
        parent.getTimer().cancel();

        return super.processCancel(parent, request);
    }

    @Override
    protected String processReplace(TWAPOrder parent, OrderReplaceRequest request) {
        // Example: with 10 clips, clip index 9 is the last, so a replace is refused from then on.
        if (parent.getClipIndex() >= parent.getClipCount() - 1) {
            return "Too late to modify order - TWAP processed all the clips";
        }

        if (request.hasOrderType() && request.getOrderType() != parent.getOrderType())
            return "Order type cannot be modified.";

        // The new quantity must be at least the minimum order size and at least what has already
        // been released to children.
        if (Decimal64Utils.isGreater(parent.getMinOrderSize(), request.getQuantity())) {
            return "Invalid order size (< minimum order size).";
        }
        else if (Decimal64Utils.isLess(request.getQuantity(), parent.getReleasedQuantity())) {
            return "Order size is less than quantity already distributed";
        }

        // Returns null when there are no attributes to check, otherwise the parameters' verdict on
        // the replacement attributes.
        return request.hasAttributes() ? parent.getCurrentParameters().validateReplacementAttributes(request.getAttributes()) : null;
    }

    @Override
    protected void onPrepareReplace(TWAPOrder parent, OrderReplaceRequest request) {

        // The schedule is carried over from current parameters so a replace cannot move start,
        // stop or duration; extra children are then reduced to the oldest one.
        TWAPOrderParameters current = parent.getCurrentParameters();
        TWAPOrderParameters pending = parent.getPendingParameters();

        // These 3 parameters should for sure be copied.
        pending.setDuration(current.getDuration());
        pending.setStartTime(current.getStartTime());
        pending.setStopTime(current.getStopTime());

        leaveOnlyOldestChild(parent);
    }

    /**
     * At most, two orders are submitted at any moment of time:
     *  1. Order that is for sure more aggressive than theo price.
     *  2. Order at theo price.
     */
    @Override
    protected void submitMoreChildrenIfNecessary (TWAPOrder parent) {

        // Nothing is sent when no quantity is available, including zero or negative amounts.
        final long availableQuantity = parent.getAvailableQuantity();

        if (!Decimal64Utils.isPositive(availableQuantity))
            return;

        long availablePassiveQuantity = parent.getAvailablePassiveQuantity();

        // Passive takes up to its allowance, the rest goes active. Example: available 100 and
        // passive allowance 30 give passive 30, active 70.
        long passiveQuantity = Decimal64Utils.min(availablePassiveQuantity, availableQuantity);
        long activeQuantity = Decimal64Utils.subtract(availableQuantity, passiveQuantity);
        long limitPrice = parent.getWorkingOrder().getLimitPrice();
        long marketPrice = parent.computeMarketPrice(limitPrice);
        long basePrice = parent.computeBasePrice(limitPrice);

        // When the market and base prices match, or the active part is below minimum size,
        // everything goes passive; in the example, 100 passive and 0 active.
        if (Decimal64Utils.equals(marketPrice, basePrice) || Decimal64Utils.isLess(activeQuantity, parent.getMinOrderSize())) {
            passiveQuantity = availableQuantity;
            activeQuantity = Decimal64Utils.ZERO;
        }

        // The active child at the market price is sent before the passive child at the base price.
        if (Decimal64Utils.isPositive(activeQuantity)) {
            LOGGER.info().append('[').append(parent.getOrderId()).append("] Clip #").append(parent.getClipIndex())
                    .append(". Active Order ").appendDecimal64(activeQuantity).append(" @ ").appendDecimal64(marketPrice).commit();

            submitLimit(parent, activeQuantity, marketPrice);
        }

        if (Decimal64Utils.isPositive(passiveQuantity)) {
            LOGGER.info().append('[').append(parent.getOrderId()).append("] Clip #").append(parent.getClipIndex())
                    .append(". Passive Order ").appendDecimal64(passiveQuantity).append(" @ ").appendDecimal64(basePrice).commit();

            submitLimit(parent, passiveQuantity, basePrice);
        }
    }

    @Override
    protected void commitReplace (TWAPOrder parent) {
        // Only the leader sends the replace and any new child.
        if (!isLeader())
            return;

        // Update order quantities.
        long newQuantity = parent.getCommitLimitOrder().getQuantity();

        // Clips are recomputed only when the committed quantity differs from the working quantity.
        if (!Decimal64Utils.isEqual(newQuantity, parent.getWorkingQuantity()))
            parent.computeClipQuantities(newQuantity, parent.getCurrentParameters(), rnd);

        // With no working child there is nothing to reprice here.
        if (!parent.hasActiveChildren())
            return;

        // The prepare phase is expected to have left exactly one child.
        assert(parent.getActiveChildren().size() == 1);
        ChildOrder remainingChild = parent.getActiveChildren().get(0);

        // How many quantity should be distributed.
        long availableQuantity = Decimal64Utils.subtract(parent.getReleasedQuantity(), parent.getTotalExecutedQuantity());

        assert Decimal64Utils.isPositive(availableQuantity);

        long availablePassiveQuantity = parent.getLastClipQuantity();
        long passiveQuantity = Decimal64Utils.min(availablePassiveQuantity, availableQuantity);
        long activeQuantity = Decimal64Utils.subtract(availableQuantity, passiveQuantity);
        long limitPrice = parent.getCommitLimitOrder().getLimitPrice();
        long marketPrice = parent.computeMarketPrice(limitPrice);
        long basePrice = parent.computeBasePrice(limitPrice);

        // Same collapse rule as submitMoreChildrenIfNecessary: equal prices or an undersized
        // active part send everything passive.
        if (Decimal64Utils.equals(marketPrice, basePrice) || Decimal64Utils.isLess(activeQuantity, parent.getMinOrderSize())) {
            passiveQuantity = availableQuantity;
            activeQuantity = Decimal64Utils.ZERO;
        }

        // The passive slice reuses the remaining child; its executed quantity is added so the
        // replaced size covers what it already filled. Example: passive 100 with 40 filled gives
        // 140. Clearing remainingChild sends any active slice as a new order.
        if (Decimal64Utils.isPositive(passiveQuantity)) {
            passiveQuantity = Decimal64Utils.add(passiveQuantity, remainingChild.getTotalExecutedQuantity());

            LOGGER.info().append('[').append(parent.getOrderId()).append("] Clip #").append(parent.getClipIndex())
                    .append(". Passive Order ").appendDecimal64(passiveQuantity).append(" @ ").appendDecimal64(basePrice).commit();

            submitReplace(remainingChild, passiveQuantity, basePrice);

            remainingChild = null;
        }

        if (Decimal64Utils.isPositive(activeQuantity)) {
            // When the passive slice was zero the remaining child is repriced to the market price
            // instead, again adding its executed quantity.
            if (remainingChild != null)
                activeQuantity = Decimal64Utils.add(activeQuantity, remainingChild.getTotalExecutedQuantity());

            LOGGER.info().append('[').append(parent.getOrderId()).append("] Clip #").append(parent.getClipIndex())
                    .append(". Active Order ").appendDecimal64(activeQuantity).append(" @ ").appendDecimal64(marketPrice).commit();

            if (remainingChild != null) {
                submitReplace(remainingChild, activeQuantity, marketPrice);
            }
            else {
                submitLimit(parent, activeQuantity, marketPrice);
            }
        }
    }

}
