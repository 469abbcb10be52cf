/*
 * Slices a parent order's quantity into timed clips and prices the child orders placed for them.
 * computeClipQuantities sets the clip duration from the duration and percent parameters, sizes the
 * clip list once, and spreads the unreleased quantity over the clips after clipIndex.
 * getNextClipTime tells the caller when the next clip is due. Moving clipIndex forward releases
 * clips, and getReleasedQuantity and getAvailableQuantity turn that index into quantity that may
 * still be sent. Pricing and sizing read the shared TWAPInstrumentData, so it must be set before
 * those methods run; onDeactivate detaches the order from it and cancels its timer.
 */
package lansaren.ember.algorithm.pack.twap;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.anvil.util.annotation.Timestamp;
import lansaren.anvil.util.timer.TimerJob;
import lansaren.ember.message.trade.OrderEvent;
import lansaren.ember.message.trade.OrderNewRequest;
import lansaren.ember.message.trade.Side;
import lansaren.ember.service.algorithm.ChildOrder;
import lansaren.ember.service.algorithm.slicer.SlicingAlgoOrder;
import lansaren.gflog.LogLevel;
import lansaren.util.collections.generated.LongArrayList;

import java.util.List;
import java.util.Random;

import static com.epam.deltix.dfp.Decimal64Utils.*;

public class TWAPOrder extends SlicingAlgoOrder<TWAPOrderParameters> {
    private final TWAPAlgorithm algorithm;
    /**
     * Only computeBasePrice checks this for null; every other price and size helper uses it
     * directly.
     */
    private TWAPInstrumentData instrumentData;
    private TimerJob timer = null;
    @Decimal
    private long clipDuration;
    /**
     * Per-clip quantities in Decimal64 form, indexed by clip number; computeClipQuantities never
     * rewrites entries up to clipIndex.
     */
    private final LongArrayList clipQuantities = new LongArrayList();
    /**
     * Index of the last released clip; -1 means none, so released quantity is zero and the next
     * clip time is the start time.
     */
    private int clipIndex = -1;

    public TWAPOrder(TWAPAlgorithm algorithm) {
        super(TWAPOrderParameters::new);
        this.algorithm = algorithm;
    }

    @Override
    public void clear() {
        instrumentData = null;
        timer = null;
        clipDuration = 0L;
        clipQuantities.clear();
        clipIndex = -1;
        super.clear();
    }

    @Override
    public void onDeactivate(OrderEvent finalEvent) {
        // Cancelling the timer stops further clips from firing for a final order, and removal from
        // activeOrders detaches it from the shared instrument data.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (instrumentData != null) {
            instrumentData.activeOrders.remove(this);
            instrumentData = null;
        }

        super.onDeactivate(finalEvent);
    }

    @Override
    protected void initializeParameters(OrderNewRequest request) {
        super.initializeParameters(request);
        // Emptying the list makes the next computeClipQuantities call derive the clip count from
        // the new parameters.
        clipQuantities.clear();
    }

    @Decimal
    public long getClipQuantity(final int index) {
        return clipQuantities.get(index);
    }

    @Decimal
    long getLastClipQuantity() {
        return clipQuantities.get(clipIndex);
    }

    public int getClipCount() {
        return clipQuantities.size();
    }

    @Timestamp
    public long getClipDuration() {
        return clipDuration;
    }

    @Timestamp
    public long getNextClipTime(Random rnd) {
        TWAPOrderParameters parameters = getCurrentParameters();

        if (clipIndex < 0)
            return parameters.getStartTime(); // we prefer first clip exactly at start time

        if ((clipIndex + 1) >= getClipCount())
            return parameters.getStopTime(); // we prefer last clip exactly at stop time

        // Middle clips are anchored to the nominal schedule, not the last firing, so jitter does
        // not build up: with clipIndex 2 and clip duration 6000 the clip is due near start + 12000
        // + 6000, capped at the stop time.
        long nextClipTime = parameters.getStartTime() + clipIndex * clipDuration + getNextClipInterval(rnd);
        return Math.min(nextClipTime, parameters.getStopTime());
    }

    @Timestamp
    private long getNextClipInterval(final Random rnd) {
        double intervalVariance = getCurrentParameters().getIntervalVariance();
        // With intervalVariance 20 the coefficient lies strictly between 0.8 and 1.2, so a 6000
        // duration yields an interval between 4800 and 7200.
        if (intervalVariance > 0) {
            double varianceCoeff = 1 + (rnd.nextBoolean() ? 1 : -1) * rnd.nextDouble() * intervalVariance / 100;
            return Math.round(clipDuration * varianceCoeff);
        } else
            return clipDuration;
    }

    public void setClipDuration(final long clipDuration) {
        this.clipDuration = clipDuration;
    }

    public int getClipIndex() {
        return clipIndex;
    }

    public void setClipIndex(final int clipIndex) {
        assert clipIndex >= -1 && clipIndex < getClipCount();
        this.clipIndex = clipIndex;
    }

    @Decimal
    public long getReleasedQuantity() {
        int lastReleasedClipIndex = getClipIndex();
        long releasedQuantity = Decimal64Utils.ZERO;
        for (int i = 0; i <= lastReleasedClipIndex; i++)
            releasedQuantity = add(releasedQuantity, getClipQuantity(i));

        // we guarantee that total released quantity doesn't exceed max order size,
        // as each clip size rounded to max order size.
        return releasedQuantity;
    }

    @Decimal
    public long getAvailableQuantity() {
        // Executed quantity and quantity still open in children both count as used: released 300,
        // executed 120 and children 100 leave 80, which becomes zero if the minimum order size is
        // 100.
        long usedQuantity = add(getTotalExecutedQuantity(), getRemainingChildrenQuantity());
        long availableQuantity = subtract(getReleasedQuantity(), usedQuantity);
        if (isLess(availableQuantity, getMinOrderSize()))
            availableQuantity = Decimal64Utils.ZERO;
        return availableQuantity;
    }

    /**
     * Reads the clip at clipIndex, so it assumes at least one clip has been released.
     */
    @Decimal
    public long getAvailablePassiveQuantity() {
        // we rounded last clip to max size, but we should not allow to place more that it's original size.
        return roundAndCheckOrderQuantity(subtract(getLastClipQuantity(), getRemainingChildrenQuantity()));
    }

    public boolean isMoreAggressive(@Decimal final long price) {
        // Buy prices above, or sell prices below, a child's limit count as more aggressive;
        // children with a pending cancel or replace are ignored.
        if (!isPositive(price) || !hasActiveChildren())
            return false;

        List<ChildOrder> children = getActiveChildren();
        int cnt = children.size();

        for (int i = 0; i < cnt; i++) {
            ChildOrder child = children.get(i);
            if (child.isCancelPending() || child.isReplacePending())
                continue;

            long orderPrice = child.getWorkingOrder().getLimitPrice();

            if (getSide() == Side.BUY ? isGreater(price, orderPrice) : isLess(price, orderPrice))
                return true;
        }
        return false;
    }

    /*
        Running
     */

    public TimerJob getTimer() {
        return timer;
    }

    public void setTimer(final TimerJob timer) {
        this.timer = timer;
    }

    public TWAPInstrumentData getInstrumentData() {
        return instrumentData;
    }

    public void setInstrumentData(TWAPInstrumentData instrumentData) {
        this.instrumentData = instrumentData;
    }

    @Decimal
    public long getTickSize() {
        return instrumentData.getTickSize();
    }

    private TWAPInstrumentData.OBLevel getLeanPriceLevel() {
        // The best level on the opposite side, limited to the eligible providers' exchanges: the
        // best ask for a buy, the best bid for a sell.
        return instrumentData.getBestLevel(opposite(getSide()), getCurrentParameters().getEligibleLPs().getExchangeIds());
    }

    private static Side opposite(Side side) {
        return side == Side.BUY ? Side.SELL : Side.BUY;
    }

    @Decimal
    public long computePassivePrice() {
        long leanPrice = getLeanPriceLevel().getPrice();
        // Quotes one tick short of the lean price, e.g. ask 100.05 with tick 0.01 gives a buy at
        // 100.04. Without a positive lean price it falls back to the last bid or ask on the
        // order's own side.
        if (isPositive(leanPrice))
            return getSide() == Side.BUY ? subtract(leanPrice, getTickSize()) : add(leanPrice, getTickSize());
        else
            return getSide() == Side.BUY ? instrumentData.lastBidPrice : instrumentData.lastAskPrice;
    }

    @Decimal
    public long restrictPrice(@Decimal final long price, @Decimal final long limitPrice) {
        if (getSide() == Side.BUY)
            return Decimal64Utils.min(price, limitPrice);
        else
            return Decimal64Utils.max(price, limitPrice);
    }

    @Decimal
    public long computeMarketPrice(@Decimal final long limitPrice) {
        final long leanPrice = getLeanPriceLevel().getPrice();
        return (isNaN(leanPrice) ? limitPrice : restrictPrice(leanPrice, limitPrice));
    }

    @Decimal
    public long computeBasePrice(@Decimal final long limitPrice) {
        if (instrumentData == null)
            return Decimal64Utils.NaN;

        TWAPInstrumentData.OBLevel leanPriceLevel = getLeanPriceLevel();
        long leanQuantity = leanPriceLevel.getQuantity();
        long leanPrice = leanPriceLevel.getPrice();
        long passivePrice  = computePassivePrice();

        if (algorithm.getLogger().isEnabled(LogLevel.DEBUG))
            algorithm.getLogger().debug().append('[').append(getOrderId()).append("] Computing Base price. ")
                    .append("Lean: ").appendDecimal64(leanQuantity).append(" @ ").appendDecimal64(leanPrice)
                    .append(", Passive Price: ").appendDecimal64(passivePrice).commit();

        long newPrice = passivePrice;
        long fixedQuantity = getCurrentParameters().getFixedQuantity();
        // Takes the lean price only when a fixed quantity is set, the lean level holds no more
        // than it, and the spread is at most one tick. For example, fixed 500 against a lean of
        // 300 in a one-tick market crosses; any other case uses the passive price.
        if (isPositive(fixedQuantity) && isPositive(leanQuantity) && isLessOrEqual(leanQuantity, fixedQuantity) && !isWideMarket())
            newPrice = leanPrice;

        return Decimal64Utils.isNaN(newPrice) ? limitPrice : restrictPrice(newPrice, limitPrice);
    }

    private boolean isWideMarket() {
        return !isNaN(instrumentData.lastAskPrice) && !isNaN(instrumentData.lastBidPrice) &&
                isGreater(subtract(instrumentData.lastAskPrice, instrumentData.lastBidPrice), getTickSize());
    }

    public void computeClipQuantities(@Decimal final long quantity,
                                      final TWAPOrderParameters parameters,
                                      Random rnd) {
        // Duration 60000 at percent 10 gives a clip duration of 6000. A result that rounds to zero
        // is rejected.
        long clipDuration = Math.round((parameters.getDuration() * Decimal64Utils.toDouble(parameters.getPercent()) * 0.01));
        if (clipDuration == 0)
            throw InvalidTWAPOrderException.INVALID_CLIP_DURATION;

        setClipDuration(clipDuration);
        long distributed = Decimal64Utils.ZERO;
        long remainingQuantity = subtract(quantity, getReleasedQuantity());

        if (clipQuantities.size() == 0) {
            // The clip count is set on the first call only: duration 100 at 30 percent gives clip
            // duration 30 and round(3.33) = 3 clips.
            int clipCount = (int) Math.round((double) parameters.getDuration() / clipDuration);
            clipQuantities.setSize(clipCount);
        }

        int remainingClips = getClipCount() - (getClipIndex() + 1);
        long averageClipQuantity = Decimal64Utils.divideByInteger(remainingQuantity, remainingClips);
        double quantityVariance = parameters.getQuantityVariance();

        // Each clip is a cumulative target minus what earlier clips took, so one clip's rounding
        // and variance are absorbed by the next, and the final clip takes the rest. For 1000 over
        // 4 clips with no variance, the targets 250, 500, 750 and 1000 give 250 each.
        for (int i = getClipIndex() + 1, clipCount = 1; i < getClipCount(); i++, clipCount++) {
            long expectedDistributed = remainingQuantity;

            if (i + 1 < getClipCount())
                expectedDistributed = getNextDistributedQuantity(clipCount, averageClipQuantity, quantityVariance, rnd);

            long clipQuantity = roundAndCheckOrderQuantity(subtract(expectedDistributed, distributed));
            clipQuantities.set(i, clipQuantity);
            distributed = add(distributed, clipQuantity);
        }

        long nonUsedQuantity = roundQuantityOnly(subtract(remainingQuantity, distributed));

        if (isPositive(nonUsedQuantity)) {
            // we have remains: add them to the first upcoming clip that can take them
            for (int j = getClipIndex() + 1; j < getClipCount(); j++) {
                long adjustedQuantity = add(clipQuantities.get(j), nonUsedQuantity);

                //we can't send orders less than instrument min allowed size.
                if (isGreaterOrEqual(adjustedQuantity, getMinOrderSize())) {
                    clipQuantities.set(j, adjustedQuantity);
                    nonUsedQuantity = Decimal64Utils.ZERO;
                    break;
                }
            }

            if (isPositive(nonUsedQuantity))
                algorithm.getLogger().info().append('[').append(getOrderId()).append("] Can't distribute amount: ").appendDecimal64(nonUsedQuantity).commit();
        }
    }

    @Decimal
    private long getNextDistributedQuantity(int clipCount, long averageClipQuantity, double quantityVariance, Random rnd) {
        // Returns the cumulative target for the clipCount-th upcoming clip. Variance shifts it by
        // under quantityVariance percent of one average clip, so average 250 at variance 20 puts
        // clip 2's target strictly between 450 and 550.
        long distributedQuantity = multiplyByInteger(averageClipQuantity, clipCount);

        if (quantityVariance > 0) {
            long varianceCoeff = fromDouble((rnd.nextBoolean() ? 1 : -1) * rnd.nextDouble() * quantityVariance / 100);
            distributedQuantity = add(distributedQuantity, multiply(averageClipQuantity, varianceCoeff));
        }

        return distributedQuantity;

    }

    @Decimal
    public long getMinOrderSize() {
        return instrumentData.getMinOrderSize();
    }

    @Decimal
    private long roundQuantityOnly(@Decimal final long quantity) {
        return instrumentData.roundQuantity(quantity);
    }

    @Decimal
    private long roundAndCheckOrderQuantity(@Decimal final long quantity) {
        return instrumentData.roundAndCheckOrderQuantity(quantity);
    }
}
