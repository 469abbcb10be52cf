// Stand-in for the execution server's algorithm API: a parent order worked in slices, with its settings and phase.
package lansaren.ember.service.algorithm.slicer;

import lansaren.anvil.util.Factory;
import lansaren.ember.message.trade.MutableOrderReplaceRequest;
import lansaren.ember.message.trade.OrderNewRequest;
import lansaren.ember.service.algorithm.AlgoOrder;
import lansaren.ember.service.data.OrderEntryReq;

/** The current parameters are in force; the pending ones wait for a replace to commit. */
public class SlicingAlgoOrder<P extends AlgoOrderParameters> extends AlgoOrder {
    public enum Phase { Normal, PreparingReplace, CommittingReplace, ProcessingCancel, Finished }

    private final P currentParameters;
    private final P pendingParameters;
    Phase phase = Phase.Normal;
    /** The client's replace being worked on, or null (a replace the algorithm starts itself has none). */
    MutableOrderReplaceRequest replaceRequest;

    public SlicingAlgoOrder(Factory<P> parametersFactory) {
        currentParameters = parametersFactory.create();
        pendingParameters = parametersFactory.create();
    }

    @Override
    public void clear() {
        super.clear();
        currentParameters.reset();
        pendingParameters.reset();
        phase = Phase.Normal;
        replaceRequest = null;
    }

    /** Resets the current parameters and parses them from the request's attributes. */
    protected void initializeParameters(OrderNewRequest request) {
        currentParameters.reset();
        currentParameters.parse(request);
    }

    public P getCurrentParameters() {
        return currentParameters;
    }

    public P getPendingParameters() {
        return pendingParameters;
    }

    public Phase getPhase() {
        return phase;
    }

    /** The terms a replace commits: the client's replace over the working order, else the working order. */
    public OrderEntryReq getCommitLimitOrder() {
        return isReplacePending() ? getLastOrder() : getWorkingOrder();
    }
}
