package lansaren.ember.algorithm.pack.auction;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.anvil.util.annotation.Optional;
import lansaren.anvil.util.annotation.Required;

import java.time.Duration;
import java.time.LocalTime;
import java.time.ZonedDateTime;

/**
 * One auction of one symbol, held every day at startTime in the schedule's zone for duration. The
 * matcher also passes it as the cookie of its start and stop timers.
 */
public class AuctionInfo {

    @Required
    protected String symbol;
    @Required
    protected LocalTime startTime;
    @Required
    protected Duration duration;
    @Optional
    @Decimal
    protected long minOrderSize = Decimal64Utils.ZERO;
    /**
     * Stays NULL until it is set. Mid, the band and every limit price are whole multiples of it.
     */
    @Required
    @Decimal
    protected long priceIncrement = Decimal64Utils.NULL;
    /**
     * Half-width of the price band around mid, in basis points: 250 accepts prices within 2.5% of mid.
     */
    @Required
    protected int offMarketLimit;

    public String getSymbol() { return this.symbol; }

    public void setSymbol(String symbol) { this.symbol = symbol; }

    public LocalTime getStartTime() { return this.startTime; }

    public void setStartTime(LocalTime startTime) { this.startTime = startTime; }

    public Duration getDuration() { return this.duration; }

    public void setDuration(Duration duration) { this.duration = duration; }

    @Decimal
    public long getMinOrderSize() { return this.minOrderSize; }

    public void setMinOrderSize(@Decimal long minOrderSize) { this.minOrderSize = minOrderSize; }

    @Decimal
    public long getPriceIncrement() { return this.priceIncrement; }

    public void setPriceIncrement(@Decimal long priceIncrement) { this.priceIncrement = priceIncrement; }

    public int getOffMarketLimit() { return this.offMarketLimit; }

    public void setOffMarketLimit(int offMarketLimit) { this.offMarketLimit = offMarketLimit; }

    /**
     * Epoch milliseconds of the first start strictly after now: today's start time in now's zone,
     * or tomorrow's once it has come. Strictly, because a matcher that cannot open an auction
     * reschedules at the very time it was due.
     */
    public long getNextStartTime(ZonedDateTime now) {
        ZonedDateTime start = now.with(this.startTime);
        if (!start.isAfter(now)) {
            start = start.plusDays(1).with(this.startTime);
        }
        return start.toInstant().toEpochMilli();
    }
}
