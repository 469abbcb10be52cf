/*
 * Base for queued preview jobs: each job creates its own future, and the job's processor completes
 * it through signalCompletion or signalError.
 */
package lansaren.ember.algorithm.pack.sor.preview;

import java.util.concurrent.CompletableFuture;

abstract class SORPreviewJob<V> {

    /**
     * Created with the job and handed to the caller before processing, so the caller can wait on
     * it at once.
     */
    final CompletableFuture<V> completableFuture = new CompletableFuture<>();

    void signalCompletion(V result) {
        completableFuture.complete(result);
    }

    /**
     * Only the first completion takes effect on a CompletableFuture, so a job already completed
     * with a result ignores a later error.
     */
    void signalError(Throwable e) {
        completableFuture.completeExceptionally(e);
    }
}
