package lansaren.ember.algorithm.pack.sor;

import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.ember.message.trade.Side;
import lansaren.qsrv.hf.pub.md.Introspector;
import lansaren.qsrv.hf.tickdb.pub.DXTickDB;
import lansaren.qsrv.hf.tickdb.pub.StreamOptions;
import lansaren.qsrv.hf.tickdb.pub.StreamScope;
import lansaren.qsrv.hf.tickdb.pub.TickStream;
import lansaren.qsrv.hf.tickdb.pub.WritableTickDB;

import java.util.Arrays;
import java.util.List;

final class SORUtils {

    private SORUtils() {
    }

    /**
     * Null for a null or empty list, so callers can test for "no keys" with a null check.
     */
    static int[] toArray(List<Integer> values) {
        if (values == null || values.isEmpty())
            return null;

        int[] result = new int[values.size()];
        for (int i = 0; i < result.length; i++)
            result[i] = values.get(i);
        return result;
    }

    /**
     * Creates a durable stream of the given message type when the database has none with this key.
     */
    static TickStream getOrCreateStream(WritableTickDB timebase, String streamKey, Class<?> messageType) {
        TickStream stream = timebase.getStream(streamKey);
        if (stream == null) {
            StreamOptions options = new StreamOptions(StreamScope.DURABLE, streamKey, "Auto-created by SOR Algorithm", 1);
            try {
                options.setFixedType(Introspector.createEmptyMessageIntrospector().introspectRecordClass("<SOR introspector>", messageType));
            } catch (Introspector.IntrospectionException e) {
                throw new RuntimeException(e);
            }
            stream = ((DXTickDB) timebase).createStream(streamKey, options);
        }
        return stream;
    }

    static Side opposite(Side side) {
        return side == Side.BUY ? Side.SELL : Side.BUY;
    }

    /**
     * "EX1,EX2" gives the two exchange ids in list order. Null gives null (no prioritized exchanges);
     * names that cannot be encoded are left out.
     */
    @Alphanumeric
    static long[] parseCommaSeparatedExchangeList(String exchanges) {
        if (exchanges == null)
            return null;

        String[] names = exchanges.split(",");
        long[] exchangeIds = new long[names.length];
        int count = 0;
        for (String name : names) {
            String trimmed = name.trim();
            long exchangeId = trimmed.isEmpty() ? Long.MIN_VALUE : AlphanumericCodec.encode(trimmed);
            if (exchangeId != Long.MIN_VALUE)
                exchangeIds[count++] = exchangeId;
        }
        return count == exchangeIds.length ? exchangeIds : Arrays.copyOf(exchangeIds, count);
    }
}
