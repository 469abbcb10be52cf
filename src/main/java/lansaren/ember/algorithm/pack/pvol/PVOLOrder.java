/*
 * Holds the PVOL state of a parent order: its schedule, its timer job and instrument, and a
 * running total of quantity released for trading. Market trade volume accumulates between check
 * points. releaseIntervalQuantity turns that volume, less the order's own fills, into a
 * participation share, adds it to the released total capped at the working quantity, and restarts
 * the count. getAvailableQuantity then gives the released quantity that is neither executed nor
 * resting in children.
 */
package lansaren.ember.algorithm.pack.pvol;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.anvil.util.annotation.Duration;
import lansaren.anvil.util.annotation.Timestamp;
import lansaren.anvil.util.timer.TimerJob;
import lansaren.ember.message.trade.OrderEvent;
import lansaren.ember.service.algorithm.slicer.SlicingAlgoOrder;

import java.util.Random;

import static com.epam.deltix.dfp.Decimal64Utils.add;
import static com.epam.deltix.dfp.Decimal64Utils.divideByInteger;
import static com.epam.deltix.dfp.Decimal64Utils.isLess;
import static com.epam.deltix.dfp.Decimal64Utils.isNaN;
import static com.epam.deltix.dfp.Decimal64Utils.min;
import static com.epam.deltix.dfp.Decimal64Utils.multiply;
import static com.epam.deltix.dfp.Decimal64Utils.subtract;

public class PVOLOrder extends SlicingAlgoOrder<PVOLOrderParameters> {
    private PVOLInstrumentData instrumentData;
    private TimerJob timer = null;

    /**
     * Total quantity released so far; the cap in releaseIntervalQuantity keeps it at or below the
     * working quantity.
     */
    @Decimal
    private long releasedQuantity = Decimal64Utils.ZERO;

    @Duration
    private long sliceInterval = 0;

    @Timestamp
    private long stopTime = 0;

    /**
     * Market trade volume accumulated since the current slice started (NaN until monitoring starts).
     */
    @Decimal
    private long tradesVolume = Decimal64Utils.NaN;

    /**
     * Executed quantity when the current slice began, used to take the order's own fills out of
     * market volume.
     */
    @Decimal
    private long sliceStartQuantity = Decimal64Utils.ZERO;

    public PVOLOrder() {
        super(PVOLOrderParameters::new);
    }

    /**
     * Stops the check point timer and leaves the instrument's order list, so no more trade volume
     * reaches a finished order.
     */
    @Override
    public void onDeactivate(OrderEvent finalEvent) {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (instrumentData != null) {
            instrumentData.removeOrder(this);
            instrumentData = null;
        }

        super.onDeactivate(finalEvent);
    }

    /**
     * Resets every PVOL field to its initial value before the base class clears its own state.
     */
    @Override
    public void clear() {
        tradesVolume = Decimal64Utils.NaN;
        sliceInterval = 0;
        sliceStartQuantity = Decimal64Utils.ZERO;
        releasedQuantity = Decimal64Utils.ZERO;
        stopTime = 0;
        timer = null;
        instrumentData = null;
        super.clear();
    }

    public PVOLInstrumentData getInstrumentData() {
        return instrumentData;
    }

    public void setInstrumentData(PVOLInstrumentData instrumentData) {
        this.instrumentData = instrumentData;
    }

    public TimerJob getTimer() {
        return timer;
    }

    public void setTimer(TimerJob timer) {
        this.timer = timer;
    }

    /**
     * Jitters the slice by up to the variance percent either way. A slice of 6000 with variance 20
     * gets a factor between 0.8 and 1.2, giving 4800 to 7200. Zero variance returns the slice
     * unchanged.
     */
    @Duration
    public long getNextSliceInterval(Random rnd) {
        double intervalVariance = getCurrentParameters().getIntervalVariance();
        if (intervalVariance > 0) {
            double varianceCoeff = 1 + (rnd.nextBoolean() ? 1 : -1) * rnd.nextDouble() * intervalVariance / 100;
            return Math.round(sliceInterval * varianceCoeff);
        }

        return sliceInterval;
    }

    void setSliceInterval(@Duration long sliceInterval) {
        this.sliceInterval = sliceInterval;
    }

    @Timestamp
    public long getStopTime() {
        return stopTime;
    }

    void setStopTime(@Timestamp long stopTime) {
        this.stopTime = stopTime;
    }

    // -- Liquidity monitoring --

    public boolean monitoringStarted() {
        return !isNaN(tradesVolume);
    }

    void restartMonitoring() {
        tradesVolume = Decimal64Utils.ZERO;
        sliceStartQuantity = getTotalExecutedQuantity();
    }

    /**
     * Market volume less the order's own fills since the slice began: 1000 traded while own
     * executions rose by 100 gives 900.
     */
    @Decimal
    public long getTradesVolume() {
        assert !isNaN(tradesVolume) : "Trades monitoring has not started yet";
        final long contributedQuantity = subtract(getTotalExecutedQuantity(), sliceStartQuantity);
        return subtract(tradesVolume, contributedQuantity);
    }

    public void addTradeVolume(long timeMs, @Decimal long volume) {
        if (monitoringStarted()) {
            tradesVolume = add(tradesVolume, volume);
        }
    }

    @Decimal
    public long getReleasedQuantity() {
        return releasedQuantity;
    }

    /**
     * With participation 10 and a net volume of 900, 90 is returned. If 450 of a 500 working
     * quantity is already released, the total is capped at 500 but 90 is still returned.
     */
    @Decimal
    public long releaseIntervalQuantity() {
        long intervalQuantity = Decimal64Utils.ZERO;
        if (monitoringStarted() && isLess(releasedQuantity, getWorkingQuantity())) {
            intervalQuantity = divideByInteger(
                    multiply(getTradesVolume(), getCurrentParameters().getParticipationVolume()),
                    100);

            releasedQuantity = min(getWorkingQuantity(), add(releasedQuantity, intervalQuantity));
        }

        // Runs even when nothing was released, so each check point starts a fresh volume count.
        restartMonitoring();
        return intervalQuantity;
    }

    /**
     * With 500 released, 200 executed and 150 resting in children, 150 is available.
     */
    @Decimal
    public long getAvailableQuantity() {
        long distributedQuantity = add(getTotalExecutedQuantity(), getRemainingChildrenQuantity());
        return subtract(releasedQuantity, distributedQuantity);
    }

    /**
     * Needs the instrument data set by addOrder; after deactivation that reference is null.
     */
    @Decimal
    public long getMinOrderSize() {
        return instrumentData.getMinOrderSize();
    }
}
