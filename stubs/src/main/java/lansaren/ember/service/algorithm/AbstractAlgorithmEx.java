// Stand-in for the execution server's algorithm API: an algorithm that tells recoverable child failures from fatal ones.
package lansaren.ember.service.algorithm;

import lansaren.ember.message.trade.OrderCancelEvent;
import lansaren.ember.message.trade.OrderCancelRejectEvent;
import lansaren.ember.message.trade.OrderRejectEvent;
import lansaren.ember.message.trade.OrderReplaceRejectEvent;
import lansaren.ember.message.trade.TimeInForce;
import lansaren.ember.service.algorithm.md.InstrumentData;
import lansaren.ember.service.oms.cache.OrdersCacheSettings;

/** An unrecoverable child event (an unrequested cancel, a reject, ...) ends its parent; a recoverable one does not. */
public abstract class AbstractAlgorithmEx<O extends AlgoOrder, I extends InstrumentData> extends AbstractAlgorithm<O, I> {
    private CancelOrRejectClassifier<O> rejectClassifier;

    protected AbstractAlgorithmEx(AlgorithmContext context, OrdersCacheSettings cacheSettings) {
        super(context, cacheSettings);
    }

    /**
     * By default an unrequested cancel is recoverable for IOC and FOK children only, a reject never, a
     * cancel reject or a replace reject always (the child keeps working).
     */
    protected CancelOrRejectClassifier<O> createRejectClassifier() {
        return new CancelOrRejectClassifier<>() {
            @Override
            public boolean isRecoverable(ChildOrder<O> order, OrderCancelEvent event) {
                TimeInForce tif = order.getWorkingOrder().getTimeInForce();
                return tif == TimeInForce.IMMEDIATE_OR_CANCEL || tif == TimeInForce.FILL_OR_KILL;
            }

            @Override
            public boolean isRecoverable(ChildOrder<O> order, OrderRejectEvent event) {
                return false;
            }

            @Override
            public boolean isRecoverable(ChildOrder<O> order, OrderCancelRejectEvent event) {
                return true;
            }

            @Override
            public boolean isRecoverable(ChildOrder<O> order, OrderReplaceRejectEvent event) {
                return true;
            }
        };
    }

    protected CancelOrRejectClassifier<O> getRejectClassifier() {
        if (rejectClassifier == null)
            rejectClassifier = createRejectClassifier();
        return rejectClassifier;
    }

    public interface CancelOrRejectClassifier<P extends AlgoOrder> {
        boolean isRecoverable(ChildOrder<P> order, OrderCancelEvent event);

        boolean isRecoverable(ChildOrder<P> order, OrderRejectEvent event);

        boolean isRecoverable(ChildOrder<P> order, OrderCancelRejectEvent event);

        boolean isRecoverable(ChildOrder<P> order, OrderReplaceRejectEvent event);
    }
}
