// Stand-in for the maker's utility library: a single-threaded duty-cycle loop.
package lansaren.anvil.util.concurrent;

import java.util.concurrent.locks.LockSupport;

/** run() calls onOpen, then doWork until close() is called (idling briefly when a cycle did nothing), then onClose. */
public abstract class AbstractWorker implements Runnable, AutoCloseable {

    private volatile boolean running = true;

    public void onOpen() {
    }

    public void onClose() {
    }

    /** One cycle; returns the amount of work done, 0 when idle. */
    public abstract int doWork();

    @Override
    public void run() {
        onOpen();
        try {
            while (running)
                if (doWork() == 0)
                    LockSupport.parkNanos(1_000_000);
        } finally {
            onClose();
        }
    }

    @Override
    public void close() {
        running = false;
    }
}
