/*
 * Checks the VWAP algorithm against volume profiles written into the stream it reads: each clip's
 * size follows its side's profile volume inside the order window. profiles loads minute profiles
 * before each run, and run starts the host at a given time of day with a fixed book. clips sums
 * the children's quantities per send time, so a test compares one string such as 09:00=0.1
 * 09:01=0.2. Further tests cover passive and active pricing, a replace that resizes the remaining
 * clips, windows across midnight or under a minute, the derived start and stop, and rejected
 * parents.
 */
package lansaren.ember.algorithm.pack.vwap;

import lansaren.ember.algorithm.pack.vwap.data.VolumeProfileMessage;
import lansaren.ember.host.AlgorithmHost;
import lansaren.ember.host.HostLines;
import lansaren.ember.host.StreamLoader;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import java.math.BigDecimal;
import java.time.LocalTime;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static lansaren.ember.host.HostLines.check;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs VWAPAlgorithm in the runner on volume profiles loaded into stream "profiles" of a temporary database folder
 * (book ask 42001 / bid 41999, tick 0.5). Nothing fills, so the children sent at a clip's time add up to the clip.
 */
@ExtendWith(HostLines.class)
class VWAPAlgorithmTest {
    /**
     * The algorithm reads its profiles from the stream key profiles, the same key the profiles
     * helper writes under.
     */
    private static final String CONFIG = """
            {"algorithms": [{"name": "VWAP", "factory": "lansaren.ember.algorithm.pack.vwap.VWAPAlgorithmFactory",
                             "settings": {"volumeProfileStream": "profiles"}}],
             "instruments": [{"symbol": "BTC", "tick": "0.5", "minOrderSize": "0.01", "orderSizePrecision": 2}]}""";
    /**
     * Captures the quantity and the timestamp of a child OrderNewRequest line; replace and cancel
     * lines don't match, so clips leaves them out.
     */
    private static final Pattern CHILD = Pattern.compile("OrderNewRequest\\{.*quantity=([^,]+),.*timestamp=([^}]+)}");
    /** Loads one profile a line, "HH:MM buyQuantity sellQuantity", each one minute long. */
    private static void profiles(String lines) {
        StringBuilder text = new StringBuilder("profiles\n");
        for (String line : lines.split(",")) {
            String[] w = line.trim().split(" ");
            // A profile's times are milliseconds of the day, so 09:00 becomes 32400000 and its end
            // 32460000. All profiles share one message time and differ only in these offsets, so
            // 00:00 gives StartTime 0.
            int start = LocalTime.parse(w[0]).toSecondOfDay() * 1000;
            text.append("profiles 2024-01-02T00:00:00Z message ").append(VolumeProfileMessage.class.getName())
                    .append(" symbol=BTC StartTime=").append(start).append(" EndTime=").append(start + 60000)
                    .append(" BuyQuantity=").append(w[1]).append(" SellQuantity=").append(w[2]).append('\n');
        }
        StreamLoader.load(text.toString());
    }

    private static List<String> run(String time, String script) {
        // time is HH:MM on the run's day; the book is the same in every test.
        return AlgorithmHost.run(CONFIG, "time 2024-01-02T" + time + ":00Z\nbook BTC EX bid 41999@2 ask 42001@1.5\n" + script);
    }

    /** The quantities of the children sent at each time, summed: "09:00=0.1 09:01=0.2 ...". */
    private static String clips(List<String> out) {
        Map<String, BigDecimal> clips = new LinkedHashMap<>();
        for (String line : out) {
            Matcher m = CHILD.matcher(line);
            // Characters 11 to 19 of an ISO timestamp are HH:MM:SS, for example 09:01:00 from
            // …T09:01:00Z. Children sent in the same second are added up, and the map keeps the
            // order of first sending.
            if (m.matches())
                clips.merge(m.group(2).substring(11, 19), new BigDecimal(m.group(1)), BigDecimal::add);
        }
        StringBuilder text = new StringBuilder();
        // A whole minute prints as HH:MM, while any other second keeps HH:MM:SS, as in 09:00:10.
        // stripTrailingZeros turns 0.20 into 0.2 so the strings compare exactly.
        clips.forEach((time, qty) -> text.append(time.endsWith(":00") ? time.substring(0, 5) : time)
                .append('=').append(qty.stripTrailingZeros().toPlainString()).append(' '));
        return text.toString().trim();
    }

    @ParameterizedTest(name = "{0}")
    @CsvSource({
            "BUY 1 BTC price=42010, 09:00=0.1 09:01=0.2 09:02=0.4 09:03=0.2 09:04=0.1",
            "SELL 1 BTC price=41990, 09:00=0.4 09:01=0.3 09:02=0.1 09:03=0.1 09:04=0.1"})
    void releasesClipsThatFollowTheProfilesOfItsSide(String order, String clips) {
        // the 09:05 profile lies after the window's end and takes no share
        profiles("08:59 90 90, 09:00 10 40, 09:01 20 30, 09:02 40 10, 09:03 20 10, 09:04 10 10, 09:05 50 50");
        // Buy volumes in the window are 10+20+40+20+10 = 100, so 1 BTC splits as 0.1, 0.2, 0.4,
        // 0.2, 0.1. Sell volumes 40+30+10+10+10 = 100 give 0.4, 0.3, 0.1, 0.1, 0.1. The 08:59
        // profile, before the start, takes no share either.
        List<String> out = run("09:00", "new P1 " + order + " attr.6002=5m attr.6023=20\nadvance 5m");
        assertEquals(clips, clips(out), String.join("\n", out));
        check(out.get(out.size() - 1), "OrderCancelEvent", "reason=Order time span ended,", "timestamp=2024-01-02T09:05:00Z");
    }

    @Test
    void sendsPassiveAndActiveChildrenAndRepricesThemWhenTheBookMoves() {
        profiles("09:00 10 10, 09:01 20 20, 09:02 30 30, 09:03 20 20, 09:04 20 20");
        List<String> out = run("09:00", """
                new P1 BUY 1 BTC price=42010 attr.6002=5m attr.6023=20
                book BTC EX bid 42001@2 ask 42003@1
                advance 1m
                """);
        // Profiles 10+20+30+20+20 = 100 make clip 0 0.1 and clip 1 0.2; the first minute yields
        // five lines.
        assertEquals(5, out.size(), String.join("\n", out));
        check(out.get(0), "OrderNewEvent", "orderId=P1,");
        // clip 0: passive, one tick under the best ask, then under the new ask
        check(out.get(1), "OrderNewRequest", "orderId=P1-1,", "quantity=0.1,", "limitPrice=42000.5,");
        check(out.get(2), "OrderReplaceRequest", "originalOrderId=P1-1,", "quantity=0.1,", "limitPrice=42002.5,");
        // clip 1 (0.2): clip 0's child holds half of the passive share, the rest goes active at the ask
        check(out.get(3), "OrderNewRequest", "orderId=P1-3,", "quantity=0.1,", "limitPrice=42003,", "timestamp=2024-01-02T09:01:00Z");
        // The passive part of clip 1 is priced one tick under the new ask 42003.
        check(out.get(4), "OrderNewRequest", "orderId=P1-4,", "quantity=0.1,", "limitPrice=42002.5,");
    }

    @Test
    void aReplaceWithoutAttributesSharesTheNewQuantityAmongTheClipsNotYetReleased() {
        profiles("09:00 1 1, 09:01 1 1, 09:02 2 2, 09:03 4 4");
        // Profiles 1:1:2:4 split 2 BTC into 0.25, 0.25, 0.5 and 1. The 09:01 sum of 0.5 counts
        // clip 1's 0.25 twice: once when first sent and once when resent after the replace. The
        // rest of the new quantity, 3 − 0.25 − 0.25 = 2.5, splits 2:4 into about 0.83 and 1.67,
        // which show at two decimals as 0.84 and 1.66 and still add up to 2.5.
        List<String> out = run("09:00", """
                new P1 BUY 2 BTC price=42010 attr.6002=4m attr.6023=25
                advance 1m
                replace P1 P1a 3 price=42010
                advance 4m
                """);
        check(out.stream().filter(line -> line.contains("orderId=P1a,")).findFirst().orElseThrow(), "OrderReplaceEvent");
        // the replace cancels clip 1's child and sends it again; the remaining 2.5 goes 2:4 to the last two clips
        assertEquals("09:00=0.25 09:01=0.5 09:02=0.84 09:03=1.66", clips(out), String.join("\n", out));
    }

    @ParameterizedTest(name = "{0}")
    @CsvSource(delimiter = '|', textBlock = """
            across midnight       | 23:58 | 5m  | 23:57 90 90, 23:58 10 10, 23:59 20 20, 00:00 40 40, 00:01 20 20, 00:02 10 10, 00:03 90 90 | 23:58=0.1 23:59=0.2 00:00=0.4 00:01=0.2 00:02=0.1
            within one minute     | 09:00 | 50s | 08:59 90 90, 09:00 10 10, 09:01 90 90                                                    | 09:00=0.2 09:00:10=0.2 09:00:20=0.2 09:00:30=0.2 09:00:40=0.2
            """)
    void takesTheProfilesOfTheWindow(String rule, String time, String duration, String profiles, String clips) {
        profiles(profiles);
        // Profiles carry only a time of day, so a window from 23:58 takes 23:58 through 00:02,
        // with volumes 10, 20, 40, 20, 10. A 50-second window at 20% has five clips ten seconds
        // apart, all inside the 09:00 profile, so each gets 0.2. The 90-volume profiles outside
        // each window must not count.
        List<String> out = run(time, "new P1 BUY 1 BTC price=42010 attr.6002=" + duration + " attr.6023=20\nadvance 5m");
        assertEquals(clips, clips(out), String.join("\n", out));
    }

    @ParameterizedTest(name = "{0}")
    @CsvSource(delimiter = '|', textBlock = """
            duration from now       | attr.6002=10m                                                 | 09:00 | 09:10
            stop, start now         | attr.6022=2024-01-02T09:10:00Z                                | 09:00 | 09:10
            start and duration      | attr.6021=2024-01-02T09:02:00Z attr.6002=10m                  | 09:02 | 09:12
            stop and duration       | attr.6022=2024-01-02T09:12:00Z attr.6002=10m                  | 09:02 | 09:12
            start and stop          | attr.6021=2024-01-02T09:02:00Z attr.6022=2024-01-02T09:12:00Z | 09:02 | 09:12
            past start moves to now | attr.6021=2024-01-02T08:50:00Z attr.6022=2024-01-02T09:10:00Z | 09:00 | 09:10
            """)
    void derivesStartAndStop(String rule, String attributes, String start, String stop) {
        // Twelve equal minute profiles cover 09:00 to 09:12, the widest window in the table, so
        // every row's window has profiles.
        profiles("09:00 10 10, 09:01 10 10, 09:02 10 10, 09:03 10 10, 09:04 10 10, 09:05 10 10, 09:06 10 10, "
                + "09:07 10 10, 09:08 10 10, 09:09 10 10, 09:10 10 10, 09:11 10 10");
        // two clips (50%): at the start and half way; the stop cancels the rest
        List<String> out = run("09:00", "new P1 BUY 1 BTC price=42010 attr.6023=50 " + attributes + "\nadvance 30m");
        check(out.get(1), "OrderNewRequest", "orderId=P1-1,", "quantity=0.5,", "timestamp=2024-01-02T" + start + ":00Z");
        check(out.get(out.size() - 1), "OrderCancelEvent", "reason=Order time span ended,", "timestamp=2024-01-02T" + stop + ":00Z");
    }

    @ParameterizedTest(name = "{0}")
    @CsvSource(delimiter = '|', textBlock = """
            unknown symbol             | XYZ price=42010 attr.6002=5m attr.6023=20                                   | Unknown instrument
            zero duration              | BTC price=42010 attr.6002=0 attr.6023=20                                    | Duration must be positive.
            all three times            | BTC price=42010 attr.6002=5m attr.6021=2024-01-02T09:00:00Z attr.6022=2024-01-02T09:05:00Z attr.6023=20 | Duration, StartTime and StopTime cannot be specified all together.
            no duration nor stop       | BTC price=42010 attr.6021=2024-01-02T09:10:00Z attr.6023=20                 | Either Duration or StopTime must be specified.
            stop in the past           | BTC price=42010 attr.6022=2024-01-02T08:59:00Z attr.6023=20                 | StopTime must be after StartTime
            no limit price             | BTC type=MARKET attr.6002=5m attr.6023=20                                   | Must specify LimitPrice
            no percent                 | BTC price=42010 attr.6002=5m                                                | DripPercentage parameter is required.
            interval variance above 50 | BTC price=42010 attr.6002=5m attr.6023=20 attr.6027=51                      | Interval variance must be a number between 0 and 50%
            negative quantity variance | BTC price=42010 attr.6002=5m attr.6023=20 attr.6028=-1                      | Quantity variance must be a number between 0 and 50%
            no profile in the window   | BTC price=42010 attr.6021=2024-01-02T10:00:00Z attr.6002=5m attr.6023=20    | There are no Volume Profile for order.
            zero clip duration         | BTC price=42010 attr.6002=10 attr.6023=1                                    | Resulting clip duration is zero.
            """)
    void rejectsAnInvalidParent(String rule, String order, String reason) {
        // Only 09:00 and 09:01 have profiles, so the row whose window starts at 10:00 finds none
        // and is rejected.
        profiles("09:00 10 10, 09:01 10 10");
        List<String> out = run("09:00", "new P1 BUY 1 " + order);
        check(out.get(out.size() - 1), "OrderRejectEvent", "orderId=P1,", "reason=" + reason + ",");
        assertTrue(out.stream().noneMatch(line -> line.startsWith("OrderNewRequest")), String.join("\n", out));
    }
}
