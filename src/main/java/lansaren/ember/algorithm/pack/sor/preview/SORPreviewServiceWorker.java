/*
 * Runs a polling worker loop: each doWork call lets the service run its first step, then drains up
 * to 128 market messages and up to 4 jobs from the queue passed in. When a balances supplier
 * exists it also drains up to 128 balance messages, and finally lets the service run its last
 * step. Each job is answered on this worker's thread through signalCompletion or signalError. The
 * count returned sums what each step reports, and any throwable is handed to the service so the
 * loop keeps going.
 */
package lansaren.ember.algorithm.pack.sor.preview;

import lansaren.anvil.util.CloseHelper;
import lansaren.anvil.util.Disposable;
import lansaren.anvil.util.OpenHelper;
import lansaren.anvil.util.concurrent.AbstractWorker;
import lansaren.ember.service.algorithm.MarketSupplier;

import java.util.concurrent.ConcurrentLinkedQueue;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class SORPreviewServiceWorker extends AbstractWorker {
    /**
     * Per-call caps keep any one source from holding a single doWork pass: at most 128 market
     * messages, 128 balance messages and 4 jobs per pass, with the rest left for later passes.
     */
    private static final int MARKET_MESSAGE_LIMIT = 128;
    private static final int BALANCE_MESSAGE_LIMIT = 128;
    private static final int REQUEST_LIMIT = 4;

    private final SORPreviewServiceImpl               service;
    private final MarketSupplier                      marketSupplier;
    /**
     * May be null, in which case balance polling is skipped.
     */
    private final MarketSupplier                      balancesSupplier;
    private final ConcurrentLinkedQueue<SORPreviewJob<?>> jobQueue;

    public SORPreviewServiceWorker(SORPreviewServiceImpl service,
                                   @Nonnull MarketSupplier marketSupplier,
                                   @Nullable MarketSupplier balancesSupplier,
                                   ConcurrentLinkedQueue<SORPreviewJob<?>> jobQueue) {
        this.service = service;
        this.marketSupplier = marketSupplier;
        this.balancesSupplier = balancesSupplier;
        this.jobQueue = jobQueue;
    }

    @Override
    public void onOpen() {
        // The suppliers and the service are opened as one group and closed in the same order in
        // onClose; the balances supplier is passed in even when it is null.
        OpenHelper.open(new Disposable[]{marketSupplier, balancesSupplier, service});
    }

    @Override
    public void onClose() {
        CloseHelper.close(new AutoCloseable[]{marketSupplier, balancesSupplier, service});
    }

    @Override
    public int doWork() {
        int work = 0;

        // Any Throwable, Errors included, is caught and passed to the service, so a failing step
        // ends only the current pass and not the worker.
        try {
            work += service.doFirst(work);
            // doInvoke returns its input plus its own count, so the result is assigned rather than
            // added; adding would count doFirst's work twice.
            work = doInvoke(work);
            // doLast is given the running total and its own count is added to it.
            work += service.doLast(work);
        } catch (Throwable e) {
            // Must never stop
            service.onException(e);
        }

        return work;
    }
    private int doInvoke(int workDone) {
        int work = 0;

        work += marketSupplier.poll(service.getMarketMessageHandler(), MARKET_MESSAGE_LIMIT);
        // handleRequests also returns its input plus the jobs handled, hence assignment instead of
        // +=.
        work = handleRequests(work);

        if (balancesSupplier != null) {
            work += balancesSupplier.poll(service.getBalanceMessageHandler(), BALANCE_MESSAGE_LIMIT);
        }

        // Example: 3 market messages, 2 jobs and 1 balance message with workDone 0 gives 6.
        return work + workDone;
    }

    private int handleRequests(int workDone) {
        int i;
        // Stops at REQUEST_LIMIT or on the first empty poll, so i ends as the number of jobs
        // handled: with 6 queued, 4 are handled and 2 wait; with 1 queued, i is 1.
        for (i = 0; i < REQUEST_LIMIT; i++) {
            SORPreviewJob<?> job = jobQueue.poll();
            if (job == null) {
                break;
            }

            handleRequest(job);
        }
        return i + workDone;
    }

    /**
     * Failures from the service and unknown job types are reported to the job through signalError
     * rather than thrown. Errors are not caught here and reach the catch in doWork.
     */
    public void handleRequest(@Nonnull SORPreviewJob<?> job) {
        try {
            if (job instanceof BuildPlanJob) {
                BuildPlanJob buildPlanJob = (BuildPlanJob) job;
                buildPlanJob.signalCompletion(service.preview(buildPlanJob.request));
            } else if (job instanceof ExchangeInfoJob) {
                ExchangeInfoJob exchangeInfoJob = (ExchangeInfoJob) job;
                exchangeInfoJob.signalCompletion(service.exchangeInfo(exchangeInfoJob.symbol));
            } else if (job instanceof ListExchangesJob) {
                ListExchangesJob listExchangesJob = (ListExchangesJob) job;
                listExchangesJob.signalCompletion(service.listExchanges());
            } else {
                // Caught just below and sent to the job as its error.
                throw new UnsupportedOperationException(job.getClass().getSimpleName());
            }
        } catch (Exception e) {
            job.signalError(e);
        }
    }
}
