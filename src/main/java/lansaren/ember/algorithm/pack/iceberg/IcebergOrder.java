package lansaren.ember.algorithm.pack.iceberg;

import com.epam.deltix.dfp.Decimal;

import lansaren.anvil.util.timer.TimerJob;
import lansaren.ember.message.trade.OrderEvent;
import lansaren.ember.service.algorithm.md.AlgoInstrumentData;
import lansaren.ember.service.algorithm.slicer.SlicingAlgoOrder;

/**
 * Iceberg parent order: the instrument it trades, the expiry job and the job that sends the next
 * child. hadChildJob stays true once a child job was scheduled, so only the first child goes out
 * without waiting an interval.
 */
public class IcebergOrder extends SlicingAlgoOrder<IcebergOrderParameters> {
    private AlgoInstrumentData instrument;
    private TimerJob cancelJob;
    private TimerJob childJob;
    private boolean hadChildJob;

    public IcebergOrder() {
        super(IcebergOrderParameters::new);
    }

    @Override
    public void clear() {
        setCancelJob(null);
        setChildJob(null);
        instrument = null;
        hadChildJob = false;
        super.clear();
    }

    @Override
    public void onDeactivate(OrderEvent finalEvent) {
        // A finished order neither expires nor sends another child.
        setCancelJob(null);
        setChildJob(null);
        super.onDeactivate(finalEvent);
    }

    AlgoInstrumentData getInstrument() {
        return instrument;
    }

    void setInstrument(AlgoInstrumentData instrument) {
        this.instrument = instrument;
    }

    @Decimal
    long getMinOrderSize() {
        return instrument.getMinOrderSize();
    }

    /**
     * Rounds down to the instrument's order size precision.
     */
    @Decimal
    long roundOrderQuantity(@Decimal long quantity) {
        return instrument.roundQuantity(quantity);
    }

    /**
     * The display quantity of the working order (NULL when the request had none).
     */
    @Decimal
    long getDisplayQuantity() {
        return getWorkingOrder().getDisplayQuantity();
    }

    /**
     * Replaces the expiry job; a previous one is cancelled.
     */
    void setCancelJob(TimerJob job) {
        if (cancelJob != null && cancelJob != job)
            cancelJob.cancel();
        cancelJob = job;
    }

    /**
     * Replaces the next-child job; a previous one is cancelled, so null stops a pending child.
     */
    void setChildJob(TimerJob job) {
        if (childJob != null && childJob != job)
            childJob.cancel();
        childJob = job;
        if (job != null)
            hadChildJob = true;
    }

    boolean isChildJobScheduled() {
        return childJob != null;
    }

    boolean hadChildJob() {
        return hadChildJob;
    }
}
