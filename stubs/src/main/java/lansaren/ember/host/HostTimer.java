// Stand-in for the execution server's timer: the runner's timer, fired as its clock moves.
package lansaren.ember.host;

import lansaren.anvil.util.timer.Timer;
import lansaren.anvil.util.timer.TimerCallback;
import lansaren.anvil.util.timer.TimerJob;

import java.util.PriorityQueue;

/** Jobs run in time order, then in the order they were scheduled. */
final class HostTimer implements Timer {
    private final PriorityQueue<Job<?>> jobs = new PriorityQueue<>();
    private long sequence;

    @Override
    public <T> TimerJob schedule(long time, TimerCallback<T> callback, T context) {
        Job<T> job = new Job<>(time, sequence++, callback, context);
        jobs.add(job);
        return job;
    }

    /** The time of the next job that has not been cancelled, or Long.MAX_VALUE. */
    long nextTime() {
        while (!jobs.isEmpty() && jobs.peek().cancelled)
            jobs.poll();
        return jobs.isEmpty() ? Long.MAX_VALUE : jobs.peek().time;
    }

    /**
     * Runs the first job due at {@code now}. A job that returns a time runs again then
     * (1 ms after now at the earliest). Returns false when no job is due.
     */
    boolean fireNext(long now) {
        if (nextTime() > now)
            return false;
        Job<?> job = jobs.poll();
        long next = job.run(now);
        if (next != Long.MIN_VALUE && !job.cancelled) {
            job.time = Math.max(next, now + 1);
            job.sequence = sequence++;
            jobs.add(job);
        }
        return true;
    }

    private static final class Job<T> implements TimerJob, Comparable<Job<?>> {
        private final TimerCallback<T> callback;
        private final T context;
        long time;
        long sequence;
        boolean cancelled;

        Job(long time, long sequence, TimerCallback<T> callback, T context) {
            this.time = time;
            this.sequence = sequence;
            this.callback = callback;
            this.context = context;
        }

        long run(long now) {
            return callback.onTimer(now, context);
        }

        @Override
        public void cancel() {
            cancelled = true;
        }

        @Override
        public int compareTo(Job<?> other) {
            return time != other.time ? Long.compare(time, other.time) : Long.compare(sequence, other.sequence);
        }
    }
}
