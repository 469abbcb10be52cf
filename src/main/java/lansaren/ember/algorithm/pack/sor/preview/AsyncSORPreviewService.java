package lansaren.ember.algorithm.pack.sor.preview;

import lansaren.ember.algorithm.pack.sor.ExecutionPlan;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Enables asynchronous execution of functions provided by {@code SORPreviewService}:
 * each call queues a job and returns a future completed when the job is processed.
 */
public class AsyncSORPreviewService {
    /**
     * Shared with whichever worker drains it; each job's future completes when that worker calls
     * signalCompletion or signalError.
     */
    private final ConcurrentLinkedQueue<SORPreviewJob<?>> jobQueue = new ConcurrentLinkedQueue<>();

    public ConcurrentLinkedQueue<SORPreviewJob<?>> getJobQueue() {
        return jobQueue;
    }

    /**
     * Returns at once; the plan arrives through the future once a worker processes the job.
     */
    public CompletableFuture<ExecutionPlan> preview(SORPreviewRequest request) {
        BuildPlanJob job = new BuildPlanJob(request);
        jobQueue.add(job);
        return job.completableFuture;
    }

    public CompletableFuture<SORPreviewLPInfo[]> exchangeInfo(String symbol) {
        ExchangeInfoJob job = new ExchangeInfoJob(symbol);
        jobQueue.add(job);
        return job.completableFuture;
    }

    public CompletableFuture<long[]> listExchanges() {
        ListExchangesJob job = new ListExchangesJob();
        jobQueue.add(job);
        return job.completableFuture;
    }
}
