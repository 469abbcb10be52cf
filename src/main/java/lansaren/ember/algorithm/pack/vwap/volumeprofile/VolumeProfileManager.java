package lansaren.ember.algorithm.pack.vwap.volumeprofile;

import lansaren.anvil.util.annotation.Timestamp;
import lansaren.util.collections.generated.IntegerToObjectHashMap;
import lansaren.util.collections.generated.ObjectToObjectHashMap;

import java.util.Calendar;

/**
 * Class provides the api to retrieve intraday volume profiles for calculation of vwap algorithms.
 * You need to load profiles in caches using {@link VolumeProfileReader}
 */
public class VolumeProfileManager {

    private final Calendar calendar;
    private final ObjectToObjectHashMap<CharSequence, IntegerToObjectHashMap<VolumeProfile>> symbolToVolumeProfiles = new ObjectToObjectHashMap<>();

    public VolumeProfileManager(Calendar calendar) {
        this.calendar = calendar;
    }

    /**
     * Profiles are keyed by symbol, then by start minute. A later profile for the same symbol and
     * minute replaces the earlier one. An unset start time of -1 divides to index 0.
     */
    public void process(VolumeProfile volumeProfile) {
        IntegerToObjectHashMap<VolumeProfile> volumes = symbolToVolumeProfiles.get(volumeProfile.getSymbol(), null);
        if (volumes == null) {
            volumes = new IntegerToObjectHashMap<>();
            symbolToVolumeProfiles.put(volumeProfile.getSymbol(), volumes);
        }
// minute index
        volumes.put((int)volumeProfile.getStartTime() / 60000, volumeProfile);
    }

    /**
     * One entry per minute index that has a loaded profile, from the start's minute to the minute
     * of the last millisecond before the end. When the start index is above the end index, or
     * equal to it in a window longer than a minute, the range is taken as crossing midnight.
     */
    public IntegerToObjectHashMap<VolumeProfile> getVolumeProfiles(CharSequence symbol, @Timestamp long start, @Timestamp long end) {
        IntegerToObjectHashMap<VolumeProfile> volumes = symbolToVolumeProfiles.get(symbol, null);
        IntegerToObjectHashMap<VolumeProfile> result = new IntegerToObjectHashMap<>();
        if (volumes != null) {
            int startIndex = calculateVolumeIndex(start);
            int endTimeIndex = calculateVolumeIndex(end - 1);
            if (startIndex < endTimeIndex || startIndex == endTimeIndex && end - start <= 60000) {
                for (int i = startIndex; i <= endTimeIndex; i++)
                    if (volumes.get(i, null) != null)
                        result.put(i, volumes.get(i, null));
            } else {
                for (int i = startIndex; i < 24 * 60; i++)
                    if (volumes.get(i, null) != null)
                        result.put(i, volumes.get(i, null));
                for (int i = 0; i <= endTimeIndex; i++)
                    if (volumes.get(i, null) != null)
                        result.put(i, volumes.get(i, null));
            }
        }
        return result;
    }

    /**
     * Maps epoch millis to the minute of the UTC day, 0 to 1439. For example, 86,460,000 leaves
     * 60,000 ms of day, which gives 1. Negative input is rejected only when assertions are
     * enabled.
     */
    public static int calculateVolumeIndex(@Timestamp long timestamp) {
        assert timestamp >= 0L;
        long msOfDay = timestamp % 86400000L;
        return (int)msOfDay / 60000;
    }
}
