// Stand-in for the execution server's algorithm API: a source of market messages polled by a worker.
package lansaren.ember.service.algorithm;

import lansaren.anvil.util.Disposable;
import lansaren.ember.service.MarketMessageHandler;

public interface MarketSupplier extends Disposable {
    /** Passes at most limit available messages to the handler; returns how many were passed. */
    int poll(MarketMessageHandler handler, int limit);
}
