// Stand-in for the execution server's algorithm API: the lifecycle of a parent order worked in child slices.
package lansaren.ember.service.algorithm.slicer;

import com.epam.deltix.dfp.Decimal64Utils;
import lansaren.anvil.message.NodeStatusEvent;
import lansaren.ember.message.trade.*;
import lansaren.ember.service.algorithm.AbstractAlgorithmEx;
import lansaren.ember.service.algorithm.AlgorithmContext;
import lansaren.ember.service.algorithm.ChildOrder;
import lansaren.ember.service.algorithm.md.InstrumentData;
import lansaren.ember.service.oms.cache.OrdersCacheSettings;
import lansaren.ember.service.valid.InvalidOrderException;

import java.util.List;

/**
 * New: parameters parsed from the attributes, processNewOrder (a text rejects), onNewOrderAccepted (New), then
 * children. Child trade: a parent trade report, then more children. Child reject or cancel: the classifier decides
 * whether the parent goes on or is cancelled. Cancel: processCancel, children cancelled, then the parent.
 * Replace: processReplace, pending parameters, onPrepareReplace, PreparingReplace until no child cancel is pending,
 * CommittingReplace (commitReplace), the Replace event, Normal. Children are submitted only by the leader in Normal.
 */
public abstract class SlicingAlgorithm<O extends SlicingAlgoOrder, I extends InstrumentData> extends AbstractAlgorithmEx<O, I> {
    /** When true the server sends New itself, so the algorithm sends no PendingNew first. */
    protected boolean automaticOrderNewEvent;

    protected SlicingAlgorithm(AlgorithmContext context, OrdersCacheSettings cacheSettings) {
        super(context, cacheSettings);
    }

    protected abstract void submitMoreChildrenIfNecessary(O order);

    /** Null accepts the order; a text rejects it with that reason. */
    protected CharSequence processNewOrder(O order, OrderNewRequest request) {
        return null;
    }

    protected void onNewOrderAccepted(O order, OrderNewRequest request) {
        sendNewEvent(order);
    }

    /** Null accepts the cancel; a text refuses it. */
    protected CharSequence processCancel(O order, OrderCancelRequest request) {
        return null;
    }

    /** Null accepts the replace; a text refuses it. */
    protected CharSequence processReplace(O order, OrderReplaceRequest request) {
        return null;
    }

    /** Before PreparingReplace: by default cancels all but the oldest child. */
    protected void onPrepareReplace(O order, OrderReplaceRequest request) {
        leaveOnlyOldestChild(order);
    }

    /** In CommittingReplace, the working order still the old one: fit the children to getCommitLimitOrder(). */
    protected void commitReplace(O order) {
    }

    /** For each active order when this node becomes leader: by default more children. */
    protected void onLeaderState(O order) {
        submitMore(order);
    }

    protected MutableOrderTradeReportEvent makeParentTradeReportEvent(O order, OrderTradeReportEvent childTrade) {
        return makeTradeReportEvent(order, childTrade.getTradeQuantity(), childTrade.getTradePrice());
    }

    private void submitMore(O order) {
        if (order.isActive() && order.getPhase() == SlicingAlgoOrder.Phase.Normal && isLeader())
            submitMoreChildrenIfNecessary(order);
    }

    @Override
    public void onNodeStatusEvent(NodeStatusEvent event) {
        boolean wasLeader = isLeader();
        super.onNodeStatusEvent(event);
        if (!wasLeader && isLeader())
            for (O order : getActiveOrders())
                onLeaderState(order);
    }

    @Override
    protected void handleNewOrder(O order, OrderNewRequest request) {
        CharSequence reason;
        try {
            order.initializeParameters(request);
            reason = processNewOrder(order, request);
        } catch (InvalidOrderException | IllegalArgumentException e) {
            reason = e.getMessage();
        }
        if (reason != null) {
            sendRejectEvent(order, reason);
        } else {
            onNewOrderAccepted(order, request);
            submitMore(order);
        }
    }

    @Override
    protected void handleCancel(O order, OrderCancelRequest request) {
        CharSequence reason = processCancel(order, request);
        if (reason != null) {
            sendCancelRejectEvent(order, reason, request.getRequestId());
        } else {
            gotoState(order, SlicingAlgoOrder.Phase.ProcessingCancel, request.hasReason() ? request.getReason() : "Cancelled by client");
        }
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void handleReplace(O order, OrderReplaceRequest request) {
        CharSequence reason;
        try {
            reason = order.getPhase() != SlicingAlgoOrder.Phase.Normal ? "Order is busy (" + order.getPhase() + ")" : processReplace(order, request);
            if (reason == null) {
                order.getPendingParameters().copyFrom(order.getCurrentParameters());
                order.getPendingParameters().parse(request);
            }
        } catch (InvalidOrderException | IllegalArgumentException e) {
            reason = e.getMessage();
        }
        if (reason != null) {
            sendReplaceRejectEvent(order, request, reason);
            return;
        }
        order.replaceRequest = new MutableOrderReplaceRequest();
        order.replaceRequest.copyFrom(request);
        onPrepareReplace(order, request);
        if (order.getPhase() == SlicingAlgoOrder.Phase.Normal)
            gotoState(order, SlicingAlgoOrder.Phase.PreparingReplace, "Replace requested");
    }

    /**
     * ProcessingCancel cancels the children, then the order with the reason. PreparingReplace waits for the
     * children's pending cancels. CommittingReplace commits at once: the pending parameters become current,
     * commitReplace, the client's replace (if any) is applied and reported, and the order is Normal again (then
     * more children, unless a child replace is pending).
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void gotoState(O order, SlicingAlgoOrder.Phase phase, CharSequence reason) {
        switch (phase) {
            case ProcessingCancel:
                if (order.replaceRequest != null) {
                    sendReplaceRejectEvent(order, order.replaceRequest, reason);
                    order.replaceRequest = null;
                }
                order.phase = phase;
                super.cancelAlgoOrder(order, reason);
                break;
            case PreparingReplace:
                order.phase = phase;
                checkParent(order);
                break;
            case CommittingReplace:
                order.phase = phase;
                order.getCurrentParameters().copyFrom(order.getPendingParameters());
                commitReplace(order);
                if (order.getPhase() == phase) {
                    if (order.replaceRequest != null)
                        sendReplaceEvent(order, order.replaceRequest);
                    order.replaceRequest = null;
                    order.phase = SlicingAlgoOrder.Phase.Normal;
                    // a child whose replace is not yet acknowledged still counts at its old quantity
                    if (order.getActiveChildren().stream().noneMatch(child -> ((ChildOrder<?>) child).isReplacePending()))
                        submitMore(order);
                }
                break;
            default:
                order.phase = phase;
        }
    }

    /** Cancels the children, then the order with the reason (the ProcessingCancel phase). */
    @Override
    public void cancelAlgoOrder(O order, CharSequence reason) {
        gotoState(order, SlicingAlgoOrder.Phase.ProcessingCancel, reason);
    }

    @Override
    protected void checkParent(O order) {
        super.checkParent(order);
        if (order.getPhase() == SlicingAlgoOrder.Phase.PreparingReplace && order.isActive() && !hasCancelPendingChild(order))
            gotoState(order, SlicingAlgoOrder.Phase.CommittingReplace, null);
    }

    private boolean hasCancelPendingChild(O order) {
        for (Object child : order.getActiveChildren())
            if (((ChildOrder<?>) child).isCancelPending())
                return true;
        return false;
    }

    /** Cancels every active child but the oldest. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void leaveOnlyOldestChild(O order) {
        List<ChildOrder<O>> children = (List) order.getActiveChildren();
        for (int i = children.size() - 1; i > 0; i--)
            cancel(children.get(i), "Replacement in progress");
    }

    /** Cancels the newest children while the children's remaining quantity exceeds what the replace leaves open. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void reduceChildrenCountToNewSize(O order, OrderReplaceRequest request) {
        long open = Decimal64Utils.subtract(request.getQuantity(), order.getTotalExecutedQuantity());
        long onMarket = order.getRemainingChildrenQuantity();
        List<ChildOrder<O>> children = (List) order.getActiveChildren();
        for (int i = children.size() - 1; i >= 0 && Decimal64Utils.isGreater(onMarket, open); i--) {
            ChildOrder<O> child = children.get(i);
            if (!child.isCancelPending()) {
                onMarket = Decimal64Utils.subtract(onMarket, child.getRemainingQuantity());
                cancel(child, "Replacement in progress");
            }
        }
    }

    // ---- default handling of child events

    @Override
    protected void handleTradeEvent(ChildOrder<O> child, OrderTradeReportEvent event) {
        O order = child.getParent();
        if (order.isActive()) {
            sendTradeEvent(order, makeParentTradeReportEvent(order, event));
            submitMore(order);
        }
    }

    @Override
    protected void handleOrderRejectEvent(ChildOrder<O> child, OrderRejectEvent event) {
        O order = child.getParent();
        if (order.getPhase() != SlicingAlgoOrder.Phase.Normal) {
            checkParent(order); // a replace or cancel waiting for this child goes on before the algorithm acts
            return;
        }
        // a recoverable reject leaves the parent working; the algorithm submits more once it has noted the reject
        // (QOR and XOR first exclude the rejected quote)
        if (!getRejectClassifier().isRecoverable(child, event))
            cancelAlgoOrder(order, event.hasReason() ? event.getReason() : "Child order rejected");
    }

    @Override
    protected void handleOrderCancelEvent(ChildOrder<O> child, OrderCancelEvent event) {
        O order = child.getParent();
        if (order.getPhase() != SlicingAlgoOrder.Phase.Normal) {
            checkParent(order); // a replace or cancel waiting for this child goes on before the algorithm acts
            return;
        }
        if (child.isCancelPending() || getRejectClassifier().isRecoverable(child, event))
            submitMore(order);
        else
            cancelAlgoOrder(order, event.hasReason() ? event.getReason() : "Child order cancelled");
    }

    @Override
    protected void handleOrderCancelRejectEvent(ChildOrder<O> child, OrderCancelRejectEvent event) {
        if (!getRejectClassifier().isRecoverable(child, event))
            cancelAlgoOrder(child.getParent(), event.hasReason() ? event.getReason() : "Child cancel rejected");
    }

    @Override
    protected void handleOrderReplaceRejectEvent(ChildOrder<O> child, OrderReplaceRejectEvent event) {
        if (!getRejectClassifier().isRecoverable(child, event))
            cancelAlgoOrder(child.getParent(), event.hasReason() ? event.getReason() : "Child replace rejected");
    }
}
