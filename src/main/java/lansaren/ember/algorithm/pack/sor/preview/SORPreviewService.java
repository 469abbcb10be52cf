/*
 * Synchronous preview API: build an execution plan for a request, list per-exchange constraints
 * for a symbol, or list configured exchange IDs. LOG is shared with the implementation.
 */
package lansaren.ember.algorithm.pack.sor.preview;

import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.ember.algorithm.pack.sor.ExecutionPlan;
import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;

public interface SORPreviewService {
    Log LOG = LogFactory.getLog(SORPreviewService.class);

    ExecutionPlan preview(
            SORPreviewRequest request
    );

    SORPreviewLPInfo[] exchangeInfo(String symbol);

    /**
     * Each returned long is an alphanumeric-encoded exchange ID.
     */
    @Alphanumeric
    long[] listExchanges(
    );
}
