// Stand-in for the maker's FIX session library: a weekly schedule of sessions, each from a weekday and time to a weekday and time.
package lansaren.efix.schedule;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAdjusters;

public class AgileSessionSchedule implements SessionSchedule {
    private final ZoneId zone;
    private final Interval[] intervals;

    public AgileSessionSchedule(ZoneId zone, Interval[] intervals) {
        this.zone = zone;
        this.intervals = intervals.clone();
    }

    @Override
    public long getStartTime(long time) {
        return session(time)[0];
    }

    @Override
    public long getEndTime(long time) {
        return session(time)[1];
    }

    /**
     * {start, end} of the session for time: one in progress (start <= time < end, the longest
     * running on), else one ending exactly at time, else the next to start. Long.MAX_VALUE twice
     * when there is no interval.
     */
    private long[] session(long time) {
        long[] best = {Long.MAX_VALUE, Long.MAX_VALUE};
        int bestRank = 3;
        ZonedDateTime now = Instant.ofEpochMilli(time).atZone(zone);
        for (Interval interval : intervals) {
            ZonedDateTime start = now.with(TemporalAdjusters.previousOrSame(interval.startDay))
                    .with(interval.startTime).minusWeeks(1);
            for (int week = 0; week < 3; week++, start = start.plusWeeks(1)) {
                ZonedDateTime end = start.with(TemporalAdjusters.nextOrSame(interval.endDay)).with(interval.endTime);
                if (!end.isAfter(start))
                    end = end.plusWeeks(1);
                long s = start.toInstant().toEpochMilli();
                long e = end.toInstant().toEpochMilli();
                if (e < time)
                    continue;
                int rank = s <= time && time < e ? 0 : e == time ? 1 : 2;
                if (rank < bestRank || rank == bestRank && (rank == 0 ? e > best[1] : s < best[0])) {
                    best = new long[] {s, e};
                    bestRank = rank;
                }
            }
        }
        return best;
    }

    /** From startDay at startTime to the next endDay at endTime (a week later when they are the same instant). */
    public static class Interval {
        final LocalTime startTime;
        final LocalTime endTime;
        final DayOfWeek startDay;
        final DayOfWeek endDay;

        public Interval(LocalTime startTime, LocalTime endTime, DayOfWeek startDay, DayOfWeek endDay) {
            this.startTime = startTime;
            this.endTime = endTime;
            this.startDay = startDay;
            this.endDay = endDay;
        }
    }
}
