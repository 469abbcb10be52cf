package lansaren.ember.algorithm.pack.xor;

import lansaren.anvil.util.annotation.Required;
import lansaren.efix.schedule.AgileSessionSchedule;
import lansaren.efix.schedule.SessionSchedule;
import lansaren.ember.algorithm.util.ExchangeInfo;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.List;

/**
 * Represents XOR algorithm settings.
 */

public final class XORSettings {

    /**
     * Represents XOR trading session schedule settings.
     */
    public static class Schedule {
        @Required
        protected ZoneId zoneId;        // Time zone of interval boundaries
        @Required
        protected List<Interval> intervals;

        public ZoneId getZoneId() {
            return zoneId;
        }

        public void setZoneId(ZoneId zoneId) {
            this.zoneId = zoneId;
        }

        public List<Interval> getIntervals() {
            return intervals;
        }

        public void setIntervals(List<Interval> intervals) {
            // The list is stored by reference and read again on each createSessionSchedule call,
            // so changes to it affect later schedules.
            this.intervals = intervals;
        }

        /**
         * Represents particular interval of a trading session.
         */
        public static class Interval {
            @Required
            protected LocalTime startTime;
            @Required
            protected LocalTime endTime;
            /**
             * startDay and endDay pair with startTime and endTime to fix each boundary as a
             * weekday plus time of day.
             */
            @Required
            protected DayOfWeek startDay;       // Interval begins on this day
            @Required
            protected DayOfWeek endDay;         // Interval ends on this day

            public LocalTime getStartTime() {
                return startTime;
            }

            public void setStartTime(LocalTime startTime) {
                this.startTime = startTime;
            }

            public LocalTime getEndTime() {
                return endTime;
            }

            public void setEndTime(LocalTime endTime) {
                this.endTime = endTime;
            }

            public DayOfWeek getStartDay() {
                return startDay;
            }

            public void setStartDay(DayOfWeek startDay) {
                this.startDay = startDay;
            }

            public DayOfWeek getEndDay() {
                return endDay;
            }

            public void setEndDay(DayOfWeek endDay) {
                this.endDay = endDay;
            }
        }
    }

    private final int approxNumberOfOrdersPerSymbol;
    private final Duration bookSnapshotInterval;
    private final int maxSnapshotDepth;
    private final Duration orderExpirationTimeout;
    private final int marketOrderPriceOffset;
    private final String feedTopicKey;
    private final String feedStreamKey;
    private final String feedMultiDestinationCastAddress;
    private final boolean validateFeed;
    private List<ExchangeInfo> exchangeConstraints;
    private LocalTime marketClosingTime;
    /**
     * This zone applies only to marketClosingTime. The session schedule carries a separate zoneId.
     */
    private ZoneId timeZone;
    private Schedule schedule;
    private int maxRejections;
    private String balancesStream;
    private boolean allowSelfTrading;
    private String tradesStream;


    /**
     * Constructs XOR algorithm settings from given raw settings.
     * @param approxNumberOfOrdersPerSymbol The approximation for the number of simultaneously live orders per symbol.
     * @param bookSnapshotInterval  Interval between subsequent snapshot broadcasts.
     * @param maxSnapshotDepth      Number of best levels to include in the snapshot messages broadcast to participants.
     * @param orderExpirationTimeout    Order expiration timeout.
     * @param marketOrderPriceOffset    Market order price offset.
     * @param feedTopicKey  RB message topic key for the algo feed output.
     * @param feedStreamKey RB message stream key for the algo feed output.
     * @param feedMultiDestinationCastAddress   ip:port address for the multicast algo feed output.
     * @param validateFeed  If set to <code>true</code> then live feed will be validated and verified.
     * @param exchangeConstraints   List of exchange settings.
     * @param marketClosingTime     Local time when market is about to close, parsed as {@link LocalTime}.
     * @param timeZone  The time zone for a marketClosingTime.
     * @param schedule  Session schedule.
     * @param maxRejections Maximum threshold for rejections count.
     */
    public XORSettings(int approxNumberOfOrdersPerSymbol, Duration bookSnapshotInterval, int maxSnapshotDepth,
                       Duration orderExpirationTimeout, int marketOrderPriceOffset, String feedTopicKey,
                       String feedStreamKey, String feedMultiDestinationCastAddress, boolean validateFeed,
                       List<ExchangeInfo> exchangeConstraints, String marketClosingTime, ZoneId timeZone,
                       Schedule schedule, int maxRejections, String balancesStream, boolean allowSelfTrading,
                       String tradesStream)
    {
        this.approxNumberOfOrdersPerSymbol = approxNumberOfOrdersPerSymbol;
        this.bookSnapshotInterval = bookSnapshotInterval;
        this.maxSnapshotDepth = maxSnapshotDepth;
        this.orderExpirationTimeout = orderExpirationTimeout;
        this.marketOrderPriceOffset = marketOrderPriceOffset;
        this.feedTopicKey = feedTopicKey;
        this.feedStreamKey = feedStreamKey;
        this.feedMultiDestinationCastAddress = feedMultiDestinationCastAddress;
        this.validateFeed = validateFeed;
        // The caller's list is stored by reference, so later changes to it show through
        // getExchangeConstraints.
        this.exchangeConstraints = exchangeConstraints;
        // LocalTime.parse makes a malformed closing time fail construction with
        // DateTimeParseException, and a null one with NullPointerException. The text must be ISO
        // local time, e.g. "16:30" or "16:30:15".
        this.marketClosingTime = LocalTime.parse(marketClosingTime);
        this.timeZone = timeZone;
        this.schedule = schedule;
        this.maxRejections = maxRejections;
        this.balancesStream = balancesStream;
        this.allowSelfTrading = allowSelfTrading;
        this.tradesStream = tradesStream;
    }

    /**
     * Returns approximate number of simultaneously existing orders for a particular symbol.
     */
    public int getApproxNumberOfOrdersPerSymbol() {
        return approxNumberOfOrdersPerSymbol;
    }

    /**
     * Returns interval between subsequent snapshot broadcasts.
     */
    public Duration getBookSnapshotInterval() {
        return bookSnapshotInterval;
    }

    /**
     * Returns number of best levels to include in the snapshot messages broadcast to participants.
     */
    public int getMaxSnapshotDepth() {
        return maxSnapshotDepth;
    }

    /**
     * Returns true when a feed topic key or feed stream key is configured.
     */
    public boolean isOutputFeedEnabled() {
        // Only the two keys are checked, and only against null. A multicast address alone does not
        // enable the output feed.
        return feedTopicKey != null || feedStreamKey != null;
    }

    /**
     * Order expiration timeout.
     */
    public Duration getOrderExpirationTimeout() {
        return orderExpirationTimeout;
    }

    /**
     * Returns market order price offset.
     */
    public int getMarketOrderPriceOffset() {
        return marketOrderPriceOffset;
    }

    /**
     * RB message topic key for the algo feed output.
     */
    public String getFeedTopicKey() {
        return feedTopicKey;
    }

    /**
     * RB message stream key for the algo feed output.
     */
    public String getFeedStreamKey() {
        return feedStreamKey;
    }

    /**
     * ip:port address for the multicast algo feed output.
     */
    public String getFeedMultiDestinationCastAddress() {
        return feedMultiDestinationCastAddress;
    }

    /**
     * If set to <code>true</code> then live feed will be validated and verified.
     */
    public boolean isValidateFeed() {
        return validateFeed;
    }

    /**
     * Returns list of exchange settings.
     */
    public List<ExchangeInfo> getExchangeConstraints() {
        return exchangeConstraints;
    }

    /**
     * Returns local time when market is about to close.
     */
    public LocalTime getMarketClosingTime() {
        return marketClosingTime;
    }

    /**
     * Returns Time zone for marketClosingTime settings.
     */
    public ZoneId getTimeZone() {
        return timeZone;
    }

    /**
     * Returns session schedule.
     */
    public Schedule getSchedule() {
        return schedule;
    }

    /**
     * Returns maximum threshold for rejections count.
     */
    public int getMaxRejections() {
        return maxRejections;
    }

    /**
     * Returns balances stream key.
     */
    public String getBalancesStream() {
        return balancesStream;
    }

    /**
     * Returns value which determines if the algorithm is allowing orders with same collective entry to cross.
     */
    public boolean isAllowSelfTrading() {
        return allowSelfTrading;
    }

    /**
     * Returns trades stream key.
     */
    public String getTradesStream() {
        return tradesStream;
    }

    /**
     * Builds a session schedule from the configured schedule, or returns null when none is set.
     */
    public SessionSchedule createSessionSchedule() {
        if (schedule != null) {
            // The array is sized from the configured list, so an empty list yields a schedule with
            // zero intervals. A null list throws NullPointerException here rather than returning
            // null.
            AgileSessionSchedule.Interval[] intervals = new AgileSessionSchedule.Interval[schedule.getIntervals().size()];
            for (int i = 0; i < intervals.length; ++i) {
                Schedule.Interval interval = schedule.getIntervals().get(i);
                // Intervals are converted field for field and keep the configured order. No check
                // is made that start comes before end.
                intervals[i] = new AgileSessionSchedule.Interval(interval.getStartTime(), interval.getEndTime(),
                        interval.getStartDay(), interval.getEndDay());
            }
            // The schedule uses its own zoneId, not the settings-level timeZone. That one applies
            // only to marketClosingTime.
            return new AgileSessionSchedule(schedule.getZoneId(), intervals);
        }
        // Callers must handle null, which means no schedule was configured.
        return null;
    }

}
