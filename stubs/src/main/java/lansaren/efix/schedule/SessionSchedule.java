// Stand-in for the maker's FIX session library: when trading sessions start and end.
package lansaren.efix.schedule;

/**
 * Both methods describe the same session: the one in progress at time (its end included), or else
 * the next one. So getStartTime(t) > t means t is outside any session. Times are epoch ms.
 */
public interface SessionSchedule {
    long getStartTime(long time);

    long getEndTime(long time);
}
