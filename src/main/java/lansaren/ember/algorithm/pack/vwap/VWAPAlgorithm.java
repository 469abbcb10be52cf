/*
 * Runs VWAP-style parent orders by slicing each order into timed clips whose sizes come from
 * loaded volume profiles, and sending each clip as passive and/or active limit child orders. A new
 * order is checked, its Duration/StartTime/StopTime triple is completed against the current time,
 * clip quantities are computed from the volume profiles covering that window, and a timer is
 * scheduled at the start time. Each timer firing advances the clip index and tops up child orders
 * until the clips or the time window run out, then cancels the parent. Best bid/offer updates and
 * client replaces both go through the replace phases; commitReplace re-prices the single surviving
 * child. Volume profiles are loaded from the configured stream when the algorithm opens.
 */
package lansaren.ember.algorithm.pack.vwap;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.anvil.util.Factory;
import lansaren.anvil.util.annotation.Timestamp;
import lansaren.anvil.util.timer.TimerCallback;
import lansaren.ember.algorithm.pack.vwap.volumeprofile.VolumeProfile;
import lansaren.ember.algorithm.pack.vwap.volumeprofile.VolumeProfileManager;
import lansaren.ember.algorithm.pack.vwap.volumeprofile.VolumeProfileReader;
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
import lansaren.gflog.LogEntry;
import lansaren.gflog.LogLevel;
import lansaren.util.collections.generated.IntegerToObjectHashMap;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;

import rtmath.containers.MutableString;

public class VWAPAlgorithm extends SlicingAlgorithm<VWAPOrder, VWAPInstrumentData> {

    /**
     * Seeded from the clock; passed to getNextClipTime so successive clip times can vary between
     * runs.
     */
    private final Random rnd = new Random(System.nanoTime());

    /**
     * Long.MIN_VALUE means no forced destination; any other value is stamped on every new and
     * replace child request.
     */
    private final long defaultOrderDestination;
    private final MutableString reusableString = new MutableString();

    /**
     * One shared builder, cleared before each use in submitLimit and submitReplace, so its output
     * must be consumed before the next child request is built.
     */
    private final CustomAttributeListBuilder attrBuilder = new CustomAttributeListBuilder();
    /**
     * Routes each timer firing to onCheckPoint with the parent order as payload; its return value
     * is what onCheckPoint computes.
     */
    private final TimerCallback<VWAPOrder> onOrderCheckPointCallback = (time, order) -> onCheckPoint(time, order);
    private final VolumeProfileManager volumeProfileManager;
    private final String volumeProfileStream;
    /**
     * UTC calendar shared with the volume profile manager, which receives it in the constructor.
     */
    private final Calendar calendar;

    public VWAPAlgorithm(AlgorithmContext context, OrdersCacheSettings cacheSettings, long defaultOrderDestination, String volumeProfileStream) {
        super(context, cacheSettings);
        this.defaultOrderDestination = defaultOrderDestination;
        this.volumeProfileStream = volumeProfileStream;
        this.calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        this.volumeProfileManager = new VolumeProfileManager(calendar);
    }

    public Log getLogger() {
        return LOGGER;
    }

    protected Factory<VWAPOrder> createParentOrderFactory() {
        return () -> new VWAPOrder(this);
    }

    protected Factory<ChildOrder<VWAPOrder>> createChildOrderFactory() {
        return ChildOrder::new;
    }

    protected InstrumentDataFactory<VWAPInstrumentData> createInstrumentDataFactory() {
        return (symbol, instrumentType) -> new VWAPInstrumentData(symbol, instrumentType, this);
    }

    public VolumeProfileManager getVolumeProfileManager() {
        return volumeProfileManager;
    }

    @Override
    @SuppressFBWarnings(value = "RV_RETURN_VALUE_IGNORED", justification = "logging convenience")
    protected CharSequence processNewOrder(VWAPOrder parent, OrderNewRequest request) {
        // Rejects orders for symbols with no instrument data before any parameter handling.
        VWAPInstrumentData instrument = get(parent.getSymbol());

        if (instrument == null)
            return "Unknown instrument";

        instrument.addOrder(parent);

        parent.initializeParameters(request);
        VWAPOrderParameters parameters = parent.getCurrentParameters();

        if (LOGGER.isEnabled(LogLevel.INFO)) {
            LogEntry entry = LOGGER.info()
                .append("[").append(parent.getOrderId()).append("]").append(" New Order: ")
                .append(parent.getSide()).append(" ").append('\'').append(parent.getSymbol()).append('\'').append(" ")
                .appendDecimal64(parent.getWorkingOrder().getQuantity());
            entry.append(" Duration: ").append(parameters.getDuration());
            entry.append(" StartTime: ").append(parameters.getStartTime());
            entry.append(" StopTime: ").append(parameters.getStopTime());
            entry.commit();
        }
        // Long.MIN_VALUE marks a time parameter as not given; positivity and the not-all-three
        // rule apply only when Duration is given.
        if (parameters.getDuration() != Long.MIN_VALUE) {
            if (parameters.getDuration() <= 0) {
                if (LOGGER.isEnabled(LogLevel.INFO)) {
                    LOGGER.info().append("Duration must be positive.").commit();
                }
                return "Duration must be positive.";
            }
            if (parameters.getStartTime() != Long.MIN_VALUE && parameters.getStopTime() != Long.MIN_VALUE) {
                if (LOGGER.isEnabled(LogLevel.INFO)) {
                    LOGGER.info().append("Duration, StartTime and StopTime cannot be specified all together.").commit();
                }
                return "Duration, StartTime and StopTime cannot be specified all together.";
            }
        }
        final long currentTime = currentTime();

        // Validate times and calculate usual order time parameters.

        if (parameters.getStopTime() == Long.MIN_VALUE) {
            if (parameters.getDuration() == Long.MIN_VALUE) {
                if (LOGGER.isEnabled(LogLevel.INFO)) {
                    LOGGER.info().append("Either Duration or StopTime must be specified.").commit();
                }
                return "Either Duration or StopTime must be specified.";
            } else {
                // duration specified, derive stopTime from startTime
                if (parameters.getStartTime() == Long.MIN_VALUE)
                    parameters.setStartTime(currentTime);

                parameters.setStopTime(parameters.getStartTime() + parameters.getDuration());
            }
        } else {
            if (parameters.getDuration() != Long.MIN_VALUE) {
                // stopTime + duration, need to adjust startTime
                parameters.setStartTime(parameters.getStopTime() - parameters.getDuration());
            } else {
                // stopTime
                if (parameters.getStartTime() == Long.MIN_VALUE) {
                    parameters.setStartTime(currentTime);
                }
                parameters.setDuration(parameters.getStopTime() - parameters.getStartTime());
            }
        }

        // A start in the past is pulled up to now and the duration shortened to keep StartTime +
        // Duration == StopTime; e.g. StartTime 2000, StopTime 5000 at time 2500 becomes StartTime
        // 2500, Duration 2500.
        if (parameters.getStartTime() < currentTime) {
            parameters.setStartTime(currentTime);
            parameters.setDuration(parameters.getStopTime() - currentTime);
        }

        // Catches a StopTime given at or before now, or a non-positive derived duration, after the
        // clamp above.
        if (parameters.getStopTime() <= parameters.getStartTime())
            return "StopTime must be after StartTime";

        if (!request.hasLimitPrice()) {
            return "Must specify LimitPrice";
        }

        final String err;
        // A NaN percent means DripPercentage was not supplied. Both variance limits are inclusive,
        // so 0 and 50 are accepted.
        if (Decimal64Utils.isNaN(parameters.getPercent())) {
            err = "DripPercentage parameter is required.";
        } else if (parameters.getIntervalVariance() < 0 || parameters.getIntervalVariance() > 50) {
            err = "Interval variance must be a number between 0 and 50%";
        } else if (parameters.getQuantityVariance() < 0 || parameters.getQuantityVariance() > 50) {
            err = "Quantity variance must be a number between 0 and 50%";
        } else {
            err = null;
        }

        if (err != null)
            return err;

        // Holds for every branch above because each one sets the missing value from the other two.
        assert (parameters.getStartTime() + parameters.getDuration() == parameters.getStopTime());

        if (LOGGER.isEnabled(LogLevel.INFO)) {
            LogEntry entry = LOGGER.info()
                .append("[").append(parent.getOrderId()).append("]").append(" Updated Time Values: ");
            entry.append(" Duration: ").append(parameters.getDuration());
            entry.append(" StartTime: ").append(parameters.getStartTime());
            entry.append(" StopTime: ").append(parameters.getStopTime());
            entry.commit();
        }

        if (LOGGER.isEnabled(LogLevel.INFO)) {
            LogEntry entry = LOGGER.info()
                .append("[").append(parent.getOrderId()).append("]").append(" Parameters: ");
            entry.append(" Percent: ").appendDecimal64(parameters.getPercent());
            entry.append(" FixedQty: ").appendDecimal64(parameters.getFixedQuantity());
            entry.commit();
        }

        // Only profiles overlapping the order's final start-to-stop window are fetched; an empty
        // result rejects the order.
        IntegerToObjectHashMap<VolumeProfile> volumeProfiles =
        volumeProfileManager.getVolumeProfiles(parent.getSymbol(), parameters.getStartTime(), parameters.getStopTime());

        if (volumeProfiles.size() == 0)
            return "There are no Volume Profile for order.";

        // Splits the whole working quantity across clips; the clip sizes and count drive
        // onCheckPoint and submitMoreChildrenIfNecessary.
        parent.computeClipQuantities(parent.getWorkingQuantity(), parent.getSide(), parameters, volumeProfiles);

        // The first checkpoint fires at the start time; the timer is kept on the parent so
        // processCancel can stop it.
        parent.setTimer(getTimer().schedule(parameters.getStartTime(), onOrderCheckPointCallback, parent));
        return super.processNewOrder(parent, request);
    }

    /**
     * Returns the time of the next checkpoint while clips remain; every other path returns
     * Long.MIN_VALUE.
     */
    private long onCheckPoint(@Timestamp long now, VWAPOrder parent) {
        try {
            // A parent already in a final state is left alone.
            if (parent.getState().isFinal())
                return Long.MIN_VALUE;

            final int nextClipIndex = parent.getClipIndex() + 1;

            // The clip index only advances while a later clip exists and the stop time has not
            // passed; otherwise the parent is cancelled as its time span ended.
            if (nextClipIndex < parent.getClipCount() && currentTime() < parent.getCurrentParameters().getStopTime()) {
                parent.setClipIndex(nextClipIndex);

                // Outside the Normal phase (for example during a replace) the index still advances
                // but no children are sent; commitReplace sizes the next children instead.
                if (parent.getPhase() == SlicingAlgoOrder.Phase.Normal)
                    submitMoreChildrenIfNecessary(parent);

                return parent.getNextClipTime(rnd);
            }

            cancelAlgoOrder(parent, "Order time span ended");

        } catch (Exception ex) {
            getLogger().error("Order failed during timer checkpoint: ").with(ex);
            cancelAlgoOrder(parent, "Failed at checkpoint: " + ex.getMessage());
        }

        return Long.MIN_VALUE;
    }

    protected ChildOrder<VWAPOrder> submitLimit(VWAPOrder parent, @Decimal long quantity, @Decimal long limitPrice) {
        MutableOrderNewRequest request = makeChildOrderRequest(parent);
        request.setOrderType(OrderType.LIMIT);
        request.setQuantity(quantity);
        request.setLimitPrice(limitPrice);

        VWAPOrderParameters parameters = parent.getCurrentParameters();
        // Forces the configured destination when one was set in the factory.
        if (defaultOrderDestination != Long.MIN_VALUE) {
            request.setDestinationId(defaultOrderDestination);
        }
        final EligibleLPsInfo eligibleExchanges = parameters.getEligibleLPs();
        // When eligible liquidity providers are set, their list text is sent as custom attribute
        // 7002 on the child.
        if (!eligibleExchanges.isEmpty()) {
            request.setAttributes(attrBuilder.clear().addText(7002,
                    eligibleExchanges.asString()).build());
        }

        return submit(parent, request);
    }

    /**
     * Mirrors submitLimit for a replace of an existing child, applying the same destination and
     * attribute rules.
     */
    protected void submitReplace(ChildOrder<VWAPOrder> child, @Decimal long quantity, @Decimal long limitPrice) {
        MutableOrderReplaceRequest request = makeReplaceRequest(child);

        request.setLimitPrice(limitPrice);
        request.setQuantity(quantity);

        VWAPOrderParameters parameters = child.getParent().getCurrentParameters();
        if (defaultOrderDestination != Long.MIN_VALUE) {
            request.setDestinationId(defaultOrderDestination);
        }
        final EligibleLPsInfo eligibleExchanges = parameters.getEligibleLPs();
        if (!eligibleExchanges.isEmpty()) {
            request.setAttributes(attrBuilder.clear().addText(7002,
                    eligibleExchanges.asString()).build());
        }

        replace(child, request);
    }

    /**
     * Reacts to quote changes only on the leader, only for active parents in the Normal phase that
     * have working children.
     */
    void onBestBidOffer(VWAPOrder parent) {
        if (!isLeader())
            return;

        if (!parent.isActive() || parent.getPhase() != SlicingAlgoOrder.Phase.Normal
            || !parent.hasActiveChildren())
            return;

        final long basePrice = parent.computeBasePrice(parent.getWorkingOrder().getLimitPrice());

        // When the recomputed base price is more aggressive than the current one, the parent runs
        // a replace with unchanged parameters so commitReplace can re-price.
        if (parent.isMoreAggressive(basePrice)) {
            LOGGER.info().append('[').append(parent.getOrderId()).append("] Enforcing order price change to ").
                appendDecimal64(basePrice).commit();

            parent.getPendingParameters().copyFrom(parent.getCurrentParameters());

            // With several children all but the oldest go first (PreparingReplace); a single child
            // can be re-priced at once (CommittingReplace).
            if (parent.getActiveChildren().size() > 1) {
                leaveOnlyOldestChild(parent);
                gotoState(parent, SlicingAlgoOrder.Phase.PreparingReplace, "Adjusting limit price.");
            } else {
                // Just one child order
                gotoState(parent, SlicingAlgoOrder.Phase.CommittingReplace, "Adjusting limit price.");
            }
        }
    }

    @Override
    protected CharSequence processCancel(VWAPOrder parent, OrderCancelRequest request) {
        // cancel pending events
        parent.getTimer().cancel();

        return super.processCancel(parent, request);
    }

    @Override
    protected CharSequence processReplace(VWAPOrder parent, OrderReplaceRequest request) {

        // Rejects replaces once the last clip is reached; e.g. with 10 clips a replace is refused
        // at clip index 9.
        if (parent.getClipIndex() >= parent.getClipCount() - 1) {
            return "Too late to modify order - VWAP processed all the clips";
        }

        if (request.hasOrderType() && request.getOrderType() != parent.getOrderType()) {
            return "Order type cannot be modified.";
        }

        if (Decimal64Utils.isGreater(parent.getMinOrderSize(), request.getQuantity()))
            return "Invalid order size (< minimum order size).";

        // The new total may not fall below what has already filled.
        if (Decimal64Utils.isLess(request.getQuantity(), parent.getTotalExecutedQuantity()))
            return "Order size is less than quantity already executed";

        final VWAPOrderParameters parameters = parent.getCurrentParameters();

        // Returns null when the request carries no attributes; otherwise the result of validating
        // them against the current parameters.
        return request.hasAttributes() ? parameters.validateReplacementAttributes(request.getAttributes()) : null;
    }

    @Override
    protected void onPrepareReplace(VWAPOrder parent, OrderReplaceRequest request) {
        final VWAPOrderParameters current = parent.getCurrentParameters();

        // The pending time window is copied from the current one, so a replace keeps StartTime,
        // StopTime and Duration.
        final VWAPOrderParameters pending = parent.getPendingParameters();
        // Copy original parameters
        pending.setDuration(current.getDuration());
        pending.setStartTime(current.getStartTime());
        pending.setStopTime(current.getStopTime());

        // Reduces the parent to its oldest child, which commitReplace expects to be the only one
        // left.
        leaveOnlyOldestChild(parent);
    }

    @Override
    protected void submitMoreChildrenIfNecessary(VWAPOrder parent) {
        final long availableQuantity = parent.getAvailableQuantity();

        // Nothing is sent when no quantity is available.
        if (!Decimal64Utils.isPositive(availableQuantity))
            return;

        final long availablePassiveQuantity = parent.getAvailablePassiveQuantity();

        // Passive quantity is capped by what the clip allows passively; the rest is active.
        // Example: available 100, passive allowance 60 gives passive 60 and active 40.
        long passiveQuantity = Decimal64Utils.min(availablePassiveQuantity, availableQuantity);
        long activeQuantity = Decimal64Utils.subtract(availableQuantity, passiveQuantity);

        final long limitPrice = parent.getWorkingOrder().getLimitPrice();
        final long marketPrice = parent.computeMarketPrice(limitPrice);
        final long basePrice = parent.computeBasePrice(limitPrice);

        // Everything goes passive when market and base prices coincide or the active part is below
        // the minimum order size; in the example above, a minimum of 50 turns 60/40 into 100
        // passive and 0 active.
        if (Decimal64Utils.equals(marketPrice, basePrice) || Decimal64Utils.isLess(activeQuantity, parent.getMinOrderSize())) {
            passiveQuantity = availableQuantity;
            activeQuantity = Decimal64Utils.ZERO;
        }

        // Active children are priced at the market price, passive ones at the base price.
        if (Decimal64Utils.isPositive(activeQuantity)) {
            LOGGER.info().append('[').append(parent.getOrderId()).append("] Clip #").append(parent.getClipIndex())
                .append(". Active Order ").appendDecimal64(activeQuantity)
                .append(" @ ").appendDecimal64(marketPrice)
                .commit();

            submitLimit(parent, activeQuantity, marketPrice);
        }

        if (Decimal64Utils.isPositive(passiveQuantity)) {
            LOGGER.info().append('[').append(parent.getOrderId()).append("] Clip #").append(parent.getClipIndex())
                .append(". Passive Order ").appendDecimal64(passiveQuantity)
                .append(" @ ").appendDecimal64(basePrice)
                .commit();

            submitLimit(parent, passiveQuantity, basePrice);
        }
    }

    @Override
    protected void commitReplace(VWAPOrder parent) {
        // Only the leader re-sizes and re-prices children.
        if (!isLeader())
            return;

        final long newQuantity = parent.getCommitLimitOrder().getQuantity();
        // A changed total quantity re-spreads clip sizes over the profiles from the start of the
        // next clip to the stop time. Example: StartTime 1000, clip duration 60000 and clip index
        // 2 give a profile window starting at 181000.
        if (!Decimal64Utils.isEqual(newQuantity, parent.getWorkingQuantity())) {
            final VWAPOrderParameters parameters = parent.getCurrentParameters();
            parent.computeClipQuantities(newQuantity, parent.getSide(),
                                    parameters,
            volumeProfileManager.getVolumeProfiles(parent.getSymbol(), parameters.getStartTime() + (parent.getClipIndex() + 1) * parent.getClipDuration(), parameters.getStopTime()));
        }

        if (!parent.hasActiveChildren())
            return;

        // onPrepareReplace and onBestBidOffer leave at most the oldest child, so exactly one
        // remains here.
        assert (parent.getActiveChildren().size() == 1);

        ChildOrder<VWAPOrder> remainingChild = parent.getActiveChildren().get(0);

        // Quantity released to the market but not yet executed.
        final long availableQuantity = Decimal64Utils.subtract(parent.getReleasedQuantity(), parent.getTotalExecutedQuantity());
        assert (Decimal64Utils.isPositive(availableQuantity));

        // Unlike submitMoreChildrenIfNecessary, the passive cap is the last clip quantity.
        final long availablePassiveQuantity = parent.getLastClipQuantity();

        long passiveQuantity = Decimal64Utils.min(availablePassiveQuantity, availableQuantity);
        long activeQuantity = Decimal64Utils.subtract(availableQuantity, passiveQuantity);

        final long limitPrice = parent.getCommitLimitOrder().getLimitPrice();
        final long marketPrice = parent.computeMarketPrice(limitPrice);
        final long basePrice = parent.computeBasePrice(limitPrice);

        if (Decimal64Utils.equals(marketPrice, basePrice) || Decimal64Utils.isLess(activeQuantity, parent.getMinOrderSize())) {
            passiveQuantity = availableQuantity;
            activeQuantity = Decimal64Utils.ZERO;
        }

        if (Decimal64Utils.isPositive(passiveQuantity)) {
            // The surviving child's executed quantity is added on top before the replace, and the
            // child then counts as used.
            passiveQuantity = Decimal64Utils.add(passiveQuantity, remainingChild.getTotalExecutedQuantity());

            LOGGER.info().append('[').append(parent.getOrderId()).append("] Clip #").append(parent.getClipIndex())
                .append(". Passive Order ").appendDecimal64(passiveQuantity)
                .append(" @ ").appendDecimal64(basePrice)
                .commit();

            submitReplace(remainingChild, passiveQuantity, basePrice);

            remainingChild = null;
        }

        if (Decimal64Utils.isPositive(activeQuantity)) {
            // If the passive part did not take the surviving child, the active part replaces it;
            // otherwise the active part goes out as a new limit child.
            if (remainingChild != null) {
                activeQuantity = Decimal64Utils.add(activeQuantity, remainingChild.getTotalExecutedQuantity());
            }

            LOGGER.info().append('[').append(parent.getOrderId()).append("] Clip #").append(parent.getClipIndex())
                .append(". Active Order ").appendDecimal64(activeQuantity)
                .append(" @ ").appendDecimal64(marketPrice)
                .commit();

            if (remainingChild != null) {
                submitReplace(remainingChild, activeQuantity, marketPrice);
            } else {
                submitLimit(parent, activeQuantity, marketPrice);
            }
        }
    }

    @Override
    public void open() {
        // Profiles are read only after the base class has opened.
        super.open();
        // load volume profiles from the configured stream
        readVolumeProfiles();
    }

    protected void readVolumeProfiles() {
        try {
            // Any failure while reading profiles is logged at info level and does not propagate
            // out of open.
            VolumeProfileReader.read(volumeProfileManager, volumeProfileStream, this);
        } catch (Throwable e) {
            LOGGER.info().append(e.getMessage()).commit();
        }
    }

    public AlgorithmContext getContext() {
        return context;
    }

}
