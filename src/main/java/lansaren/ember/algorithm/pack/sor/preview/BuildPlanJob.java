/*
 * Job queued by AsyncSORPreviewService.preview; carries the request whose execution plan completes
 * its future.
 */
package lansaren.ember.algorithm.pack.sor.preview;

import lansaren.ember.algorithm.pack.sor.ExecutionPlan;

class BuildPlanJob extends SORPreviewJob<ExecutionPlan> {
    final SORPreviewRequest request;

    BuildPlanJob(SORPreviewRequest request) {
        this.request = request;
    }
}
