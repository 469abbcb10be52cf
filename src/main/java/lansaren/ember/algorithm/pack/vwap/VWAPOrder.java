/*
 * Schedules and prices one VWAP parent order as a series of clips. computeClipQuantities spreads
 * the quantity not yet released over the remaining clips in line with volume profiles. clipIndex
 * marks the last released clip, and the next clip time, released quantity and available quantity
 * are all derived from it. The pricing methods read the linked VWAPInstrumentData: the lean level
 * is the opposite side's best price, limited to eligible LPs, and results are bounded by the limit
 * price. The instrument data must be linked, through addOrder, before the quantity and pricing
 * methods that dereference it are called.
 */
package lansaren.ember.algorithm.pack.vwap;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.anvil.util.annotation.Timestamp;
import lansaren.anvil.util.timer.TimerJob;
import lansaren.ember.algorithm.pack.twap.InvalidTWAPOrderException;
import lansaren.ember.algorithm.pack.vwap.volumeprofile.VolumeProfile;
import lansaren.ember.message.trade.OrderEvent;
import lansaren.ember.message.trade.OrderNewRequest;
import lansaren.ember.message.trade.Side;
import lansaren.ember.service.algorithm.ChildOrder;
import lansaren.ember.service.algorithm.slicer.SlicingAlgoOrder;
import lansaren.gflog.LogLevel;
import lansaren.util.collections.generated.IntegerEnumeration;
import lansaren.util.collections.generated.IntegerToObjectHashMap;
import lansaren.util.collections.generated.LongArrayList;

import java.util.Random;

public class VWAPOrder extends SlicingAlgoOrder<VWAPOrderParameters> {

    private final VWAPAlgorithm algorithm;

    private VWAPInstrumentData      instrumentData;

    private TimerJob timer = null;

    @Decimal
    private long clipDuration;

    /**
     * Planned quantity for each clip, sized once per parameter set and rewritten from clipIndex +
     * 1 onward on each recomputation.
     */
    private final LongArrayList clipQuantities = new LongArrayList();

    /**
     * Index of the last released clip, where -1 means no clip has been released yet.
     */
    private int clipIndex = -1;

    public VWAPOrder(VWAPAlgorithm algorithm) {
        super(VWAPOrderParameters::new);
        this.algorithm = algorithm;
    }

    @Override
    public void clear() {
        this.instrumentData = null;
        this.clipDuration = 0;
        clipQuantities.clear();

        super.clear();

        timer = null;
        // Returns the order to its unscheduled state, so the next getNextClipTime call returns the
        // start time.
        clipIndex = -1;
    }

    @Override
    public void onDeactivate(OrderEvent finalEvent) {
        super.onDeactivate(finalEvent);

        // Removing the order stops further onBestBidOffer callbacks from the instrument's market
        // updates.
        if (instrumentData != null)
            instrumentData.activeOrders.remove(this);
    }

    @Override
    protected void initializeParameters(OrderNewRequest request) {
        super.initializeParameters(request);
        // An empty list makes the next computeClipQuantities call size the clips afresh from the
        // new duration and percent.
        clipQuantities.clear();
    }

    @Decimal
    public long getClipQuantity(int index) {
        return clipQuantities.get(index);
    }

    public int getClipCount() {
        return clipQuantities.size();
    }

    @Decimal
    long getLastClipQuantity() {
        // Requires clipIndex >= 0, meaning at least one clip has been released.
        return clipQuantities.get(clipIndex);
    }

    @Timestamp
    public long getClipDuration() {
        return clipDuration;
    }

    public void setClipDuration(long clipDuration) {
        this.clipDuration = clipDuration;
    }

    public int getClipIndex() {
        return clipIndex;
    }

    public void setClipIndex(int clipIndex) {
        this.clipIndex = clipIndex;
    }

    @Timestamp
    public long getNextClipTime(Random rnd) {
        VWAPOrderParameters parameters = getCurrentParameters();
        // Before the first release, the first clip fires at the start time. Once the last clip is
        // released, the next event is the stop time.
        if (clipIndex < 0)
            return parameters.getStartTime();

        if (clipIndex + 1 >= getClipCount())
            return parameters.getStopTime();

        // For example, with start 0, clipDuration 60000 and clipIndex 2, this gives 120000 + 60000
        // = 180000, give or take the random interval variance, and the result is capped at the
        // stop time.
        long nextClipTime = parameters.getStartTime() + clipIndex * clipDuration + getNextClipInterval(rnd);

        return Math.min(nextClipTime, parameters.getStopTime());
    }

    @Timestamp
    private long getNextClipInterval(Random rnd) {
        double intervalVariance = getCurrentParameters().getIntervalVariance();
        if (intervalVariance > 0.0d) {
            // The variance is a percent. At 10 the coefficient lies between about 0.9 and 1.1, so
            // a 60000 clip duration becomes roughly 54000 to 66000.
            double varianceCoeff = 1d + (rnd.nextBoolean() ? 1 : -1) * rnd.nextDouble() * intervalVariance / 100.0d;
            return Math.round(clipDuration * varianceCoeff);
        }

        return clipDuration;
    }

    @Decimal
    public long getReleasedQuantity() {
        // Sums clips 0 through clipIndex, so the result is zero while clipIndex is -1.
        int lastReleasedClipIndex = getClipIndex();
        long releasedQuantity = Decimal64Utils.ZERO;
        for (int i = 0; i <= lastReleasedClipIndex; i++)
            releasedQuantity = Decimal64Utils.add(releasedQuantity, getClipQuantity(i));

        return releasedQuantity;
    }

    @Decimal
    public long getAvailableQuantity() {
        // For example, with clips of 100 each and clipIndex 1, 200 is released. With 120 executed
        // and 50 still working in children, 30 remains, and against a minimum order size of 50
        // that becomes zero.
        final long usedQuantity = Decimal64Utils.add(getTotalExecutedQuantity(), getRemainingChildrenQuantity());
        long availableQuantity = Decimal64Utils.subtract(getReleasedQuantity(), usedQuantity);
        if (Decimal64Utils.isLess(availableQuantity, getMinOrderSize()))
            availableQuantity = Decimal64Utils.ZERO;

        return availableQuantity;
    }

    @Decimal
    public long getAvailablePassiveQuantity() {
        // What is left of the latest clip after the quantity already working in children, passed
        // through the instrument's rounding and size check.
        return instrumentData.roundAndCheckOrderQuantity(Decimal64Utils.subtract(getLastClipQuantity(), getRemainingChildrenQuantity()));
    }

    public boolean isMoreAggressive(@Decimal long price) {
        // Returns false for a non-positive price or when no children are active.
        if (!Decimal64Utils.isPositive(price) || !hasActiveChildren())
            return false;

        // Children with a pending cancel or replace are skipped. A BUY price above, or a SELL
        // price below, any other child's limit counts as more aggressive.
        for (ChildOrder<?> child : getActiveChildren())
            if (!child.isCancelPending() && !child.isReplacePending()) {
                long orderPrice = child.getWorkingOrder().getLimitPrice();

                if (getSide() == Side.BUY ? Decimal64Utils.isGreater(price, orderPrice) : Decimal64Utils.isLess(price, orderPrice))
                    return true;
            }

        return false;
    }

    public TimerJob getTimer() {
        return timer;
    }

    public void setTimer(TimerJob timer) {
        this.timer = timer;
    }


    public VWAPInstrumentData getInstrumentData() {
        return instrumentData;
    }

    public void setInstrumentData(VWAPInstrumentData instrumentData) {
        this.instrumentData = instrumentData;
    }

    @Decimal
    public long getMinOrderSize() {
        return instrumentData.getMinOrderSize();
    }

    @Decimal
    public long getTickSize() {
        return instrumentData.getTickSize();
    }

    private VWAPInstrumentData.OBLevel getLeanPriceLevel() {
        // The lean level is the best price on the opposite side, filtered to the eligible LP
        // exchanges when any are configured.
        return instrumentData.getBestLevel(opposite(getSide()), getCurrentParameters().getEligibleLPs().getExchangeIds());
    }

    private static Side opposite(Side side) {
        return side == Side.BUY ? Side.SELL : Side.BUY;
    }

    @Decimal
    public long computePassivePrice() {
        @Decimal long leanPrice = getLeanPriceLevel().getPrice();

        // Sits one tick inside the opposite best, for example ask 100.05 with tick 0.01 gives a
        // buy at 100.04. Without a positive lean price it falls back to the cached best on the
        // order's own side, which may be NaN.
        if (Decimal64Utils.isPositive(leanPrice))
            return getSide() == Side.BUY ? Decimal64Utils.subtract(leanPrice, getTickSize()) : Decimal64Utils.add(leanPrice, getTickSize());
        else
            return getSide() == Side.BUY ? instrumentData.lastBidPrice : instrumentData.lastAskPrice;
    }

    @Decimal
    public long restrictPrice(@Decimal long price, @Decimal long limitPrice) {

        // Caps a buy at the limit and floors a sell at it, so buy 101 with limit 100 gives 100.
        if (getSide() == Side.BUY)
            return Decimal64Utils.min(price, limitPrice);

        return Decimal64Utils.max(price, limitPrice);
    }

    @Decimal
    public long computeMarketPrice(@Decimal long limitPrice) {
        @Decimal long leanPrice = getLeanPriceLevel().getPrice();

        // Takes the opposite best price bounded by the limit, or the limit itself when that side
        // is empty.
        return Decimal64Utils.isNaN(leanPrice) ? limitPrice : restrictPrice(leanPrice, limitPrice);
    }

    @Decimal
    public long computeBasePrice(@Decimal long limitPrice) {
        // Without instrument data there is no book to price from, so this returns NaN.
        if (instrumentData == null)
            return Decimal64Utils.NaN;

        VWAPInstrumentData.OBLevel leanPriceLevel = getLeanPriceLevel();
        @Decimal long leanQuantity = leanPriceLevel.getQuantity();
        @Decimal long leanPrice = leanPriceLevel.getPrice();
        @Decimal long passivePrice = computePassivePrice();

        if (algorithm.getLogger().isEnabled(LogLevel.DEBUG)) {
            algorithm.getLogger().debug().append('[').append(getOrderId()).append("] Computing Base price. Lean: ").appendDecimal64(leanQuantity).append(" @ ")
                .appendDecimal64(leanPrice).append(", Passive Price: ").appendDecimal64(passivePrice).commit();
        }

        @Decimal long newPrice = passivePrice;

        @Decimal long fixedQuantity = getCurrentParameters().getFixedQuantity();
        // The order crosses to the lean price only when fixedQuantity is positive, the lean size
        // is positive and no larger than fixedQuantity, and the spread is at most one tick. For
        // example, fixedQuantity 500 with a lean of 300 @ 100.05 and a one-tick spread buys at
        // 100.05.
        if (Decimal64Utils.isPositive(fixedQuantity) && Decimal64Utils.isPositive(leanQuantity) && Decimal64Utils.isLessOrEqual(leanQuantity, fixedQuantity) && !isWideMarket())
            newPrice = leanPrice;

        // A NaN passive price, meaning no market data, falls back to the limit price.
        return Decimal64Utils.isNaN(newPrice) ? limitPrice : restrictPrice(newPrice, limitPrice);
    }

    private boolean isWideMarket() {
        // The market counts as wide when the cached spread exceeds one tick, as with ask 100.03,
        // bid 100.00 and tick 0.01. A missing side never counts as wide.
        return !Decimal64Utils.isNaN(instrumentData.lastAskPrice) && !Decimal64Utils.isNaN(instrumentData.lastBidPrice)
                && Decimal64Utils.isGreater(Decimal64Utils.subtract(instrumentData.lastAskPrice, instrumentData.lastBidPrice), getTickSize());
    }

    public void computeClipQuantities(@Decimal long quantity, Side side, VWAPOrderParameters parameters, IntegerToObjectHashMap<VolumeProfile> volumeProfiles) {

        long totalVolumeAmount = Decimal64Utils.ZERO;

        for (VolumeProfile volumeProfile: volumeProfiles) {
            totalVolumeAmount = Decimal64Utils.add(totalVolumeAmount, (side == Side.BUY ? volumeProfile.getBuyQuantity() : volumeProfile.getSellQuantity()));
        }

        // For example, duration 3600000 with percent 5 gives clips of 180000 and, below, 20 clips.
        // A NaN percent, as after reset, rounds to zero and throws.
        final long clipDuration = Math.round(parameters.getDuration() * Decimal64Utils.toDouble(parameters.getPercent()) * 0.01);

        if (clipDuration == 0)
            throw InvalidTWAPOrderException.INVALID_CLIP_DURATION;

        setClipDuration(clipDuration);

        long distributed = Decimal64Utils.ZERO;

        // Only the quantity not yet released is redistributed, so clips up to clipIndex keep their
        // planned values.
        @Decimal long remainingQuantity = Decimal64Utils.subtract(quantity, getReleasedQuantity());

        if (clipQuantities.size() == 0) {
            // The clip count is set only when the list is empty, so a recomputation during the
            // order keeps the existing count.
            int clipCount = (int)Math.round((double)parameters.getDuration() / clipDuration);
            clipQuantities.setSize(clipCount);
        }

        // For example, 1000 remaining against a total profile volume of 10000 gives a ratio of
        // 0.1. With 20 clips left and 4 profiles, that is 5 clips per profile, so a profile with
        // 2500 volume yields 0.1 x 2500 / 5 = 50 per clip.
        final long averageClipRatio = Decimal64Utils.divide(remainingQuantity, totalVolumeAmount);
        int remainingClips = getClipCount() - (getClipIndex() + 1);
        final long clipCountInsideVolumeProfile = Decimal64Utils.divide(Decimal64Utils.fromInt(remainingClips), Decimal64Utils.fromInt(volumeProfiles.size()));

        // Zeroing first lets each clip add what an earlier undersized clip carried into it.
        for (int i = getClipIndex() + 1; i < getClipCount(); i++)
            clipQuantities.set(i, Decimal64Utils.ZERO);

        // Distribute the remaining quantity between the clips not yet released, following the volume profiles
        for (int i = getClipIndex() + 1; i < getClipCount(); i++) {
            final long clipStartTime = parameters.getStartTime() + i * getClipDuration();
            final long clipEndTime = clipStartTime + getClipDuration();

            IntegerEnumeration enumeration = volumeProfiles.keys();

            while (enumeration.hasMoreElements()) {

                int volumeProfileIndex = enumeration.nextIntElement();
                VolumeProfile volumeProfile = volumeProfiles.get(volumeProfileIndex, null);

                if (volumeProfile == null)
                    continue;

                // A clip belongs to a profile when its start or end falls inside it. Clips outside
                // every profile stay at zero or keep any carried amount only until the next step
                // overwrites it.
                if (!volumeProfile.isInsideVolumeProfile(volumeProfileIndex, clipStartTime) && !volumeProfile.isInsideVolumeProfile(volumeProfileIndex, clipEndTime))
                    continue;

                // Share of the remaining quantity for this clip, rounded to a tradable quantity
                @Decimal long adjustedClipQuantity =  Decimal64Utils.multiply(averageClipRatio, Decimal64Utils.divide((side == Side.BUY ? volumeProfile.getBuyQuantity() : volumeProfile.getSellQuantity()), clipCountInsideVolumeProfile));
                adjustedClipQuantity = instrumentData.roundQuantity(Decimal64Utils.add(adjustedClipQuantity, clipQuantities.get(i)));

                // Check that total quantity of clip is big enough to trade it out
                if (Decimal64Utils.isLess(adjustedClipQuantity, instrumentData.getMinOrderSize())) {
                    // If it isn't big enough flush it to the next clip (if there is one)
                    if (i < clipQuantities.size() - 1)
                        clipQuantities.set(i + 1, adjustedClipQuantity);

                    // The carried amount is not counted in distributed here but when the next clip
                    // is processed. From the last clip it falls into nonUsedQuantity.
                    adjustedClipQuantity = Decimal64Utils.ZERO;
                }

                clipQuantities.set(i, adjustedClipQuantity);

                distributed = Decimal64Utils.add(distributed, adjustedClipQuantity);
                // Each clip takes its share from the first matching profile in key enumeration
                // order only.
                break;
            }
        }

        // Add the undistributed rest to the first clip that reaches the minimum order size with it
        long nonUsedQuantity = instrumentData.roundQuantity(Decimal64Utils.subtract(remainingQuantity, distributed));

        if (Decimal64Utils.isPositive(nonUsedQuantity)) {
            // The leftover goes whole into the first unreleased clip that reaches the minimum size
            // with it, otherwise it is only logged.
            for (int i = getClipIndex() + 1; i < getClipCount(); i++) {
                long adjustedQuantity = Decimal64Utils.add(clipQuantities.get(i), nonUsedQuantity);
                if (Decimal64Utils.isGreaterOrEqual(adjustedQuantity, instrumentData.getMinOrderSize())) {
                    clipQuantities.set(i, adjustedQuantity);

                    // There is no more quantity to distribute
                    nonUsedQuantity = Decimal64Utils.ZERO;
                    break;
                }
            }

            if (Decimal64Utils.isPositive(nonUsedQuantity))
                algorithm.getLogger().info().append('[').append(getOrderId()).append("] Can't distribute amount: ").appendDecimal64(nonUsedQuantity).commit();
        }

        algorithm.getLogger().info().append('[').append(getOrderId()).append("] Computing clip quantities finished: ").commit();
        long distributedQty = Decimal64Utils.ZERO;

        // Logs every clip, released ones included, so the total shows the whole plan rather than
        // just the remaining quantity.
        for (int i = 0; i < getClipCount(); i++) {
            algorithm.getLogger().info().append('[').append(getOrderId()).append("] Clip #").append(i + 1).append(" ").appendDecimal64(clipQuantities.get(i)).commit();
            distributedQty = Decimal64Utils.add(distributedQty, clipQuantities.get(i));
        }

        algorithm.getLogger().info().append("In Total: ").appendDecimal64(distributedQty).commit();
    }
}
