/*
 * Decides, for each kind of failure event on a child order, whether the SOR algorithm should treat
 * that failure as recoverable. The four overloads share only the logger. A plain order reject is
 * the one case that is logged, and it is always reported as not recoverable.
 */
package lansaren.ember.algorithm.pack.sor;

import lansaren.ember.message.trade.OrderCancelEvent;
import lansaren.ember.message.trade.OrderCancelRejectEvent;
import lansaren.ember.message.trade.OrderRejectEvent;
import lansaren.ember.message.trade.OrderReplaceRejectEvent;
import lansaren.ember.message.trade.TimeInForce;
import lansaren.ember.service.algorithm.AbstractAlgorithmEx;
import lansaren.ember.service.algorithm.ChildOrder;
import lansaren.ember.service.data.OrderState;
import lansaren.gflog.Log;

public class SORCancelOrRejectClassifier implements AbstractAlgorithmEx.CancelOrRejectClassifier<SOROrder> {
    private final Log logger;

    public SORCancelOrRejectClassifier(Log logger) {
        this.logger = logger;
    }

    @Override
    public boolean isRecoverable(ChildOrder order, OrderCancelEvent rejectEvent) {
        TimeInForce tif = order.getWorkingOrder().getTimeInForce();
        // A cancel is recoverable only for immediate-or-cancel and fill-or-kill children, which
        // end by cancel as a normal outcome. Any other time in force is not recoverable.
        return tif == TimeInForce.IMMEDIATE_OR_CANCEL || tif == TimeInForce.FILL_OR_KILL;
    }

    @Override
    public boolean isRecoverable(ChildOrder order, OrderRejectEvent rejectEvent) {
        logger.info("Child order reject %s %s code:%s ").with(order).with(rejectEvent.getReason()).with(rejectEvent.getVendorRejectCode());
        return false;
    }

    @Override
    public boolean isRecoverable(ChildOrder order, OrderCancelRejectEvent rejectEvent) {
        // A cancel reject counts as recoverable only while the child has not yet been
        // acknowledged.
        return order.getState() == OrderState.UNACKNOWLEDGED;
    }

    @Override
    public boolean isRecoverable(ChildOrder order, OrderReplaceRejectEvent rejectEvent) {
        // A replace reject is recoverable while the child is unacknowledged, and also once the
        // child has already reached a final state.
        return order.getState() == OrderState.UNACKNOWLEDGED || order.isFinal();
    }
}
