/*
 * Immutable snapshot of one volume profile interval, built either from raw values or from a
 * VolumeProfileMessage, whose double quantities it converts to decimal64 longs and whose int times
 * it widens to long. VolumeProfileManager files each instance under its symbol and the minute
 * index of its start time.
 */
package lansaren.ember.algorithm.pack.vwap.volumeprofile;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.ember.algorithm.pack.vwap.data.VolumeProfileMessage;

/**
 * Class is immutable wrapper for {@link VolumeProfileMessage}
 */
public class VolumeProfile {

    private final CharSequence      symbol;
    @Decimal
    private final long              buyQuantity;
    @Decimal
    private final long              sellQuantity;
    private final long              startTime;
    private final long              endTime;

    public VolumeProfile(CharSequence symbol,
                         @Decimal long buyQuantity, @Decimal long sellQuantity,
                         long startTime, long endTime) {
        this.symbol = symbol;
        this.buyQuantity = buyQuantity;
        this.sellQuantity = sellQuantity;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public VolumeProfile(VolumeProfileMessage volumeProfileMessage) {
        this.symbol = volumeProfileMessage.getSymbol();
        this.buyQuantity = Decimal64Utils.fromDouble(volumeProfileMessage.BuyQuantity);
        this.sellQuantity = Decimal64Utils.fromDouble(volumeProfileMessage.SellQuantity);
        this.startTime = volumeProfileMessage.StartTime;
        this.endTime = volumeProfileMessage.EndTime;
    }

    public CharSequence getSymbol() {
        return symbol;
    }

    public @Decimal long getBuyQuantity() {
        return buyQuantity;
    }

    public @Decimal long getSellQuantity() {
        return sellQuantity;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public boolean isInsideVolumeProfile(int volumeProfileIndex, long time) {
        // Compares only the given index with the minute of day of time, so this instance's own
        // fields play no part; for example time 3,660,000 (01:01) gives index 61.
        int index = VolumeProfileManager.calculateVolumeIndex(time);
        return volumeProfileIndex == index;
    }
}
