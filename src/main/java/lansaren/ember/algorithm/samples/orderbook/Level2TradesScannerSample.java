/*
 * Reads market data from several streams starting at a fixed time and prints one text line per
 * trade entry found inside universal package messages. main opens the database and a cursor over
 * all symbols of the named streams, and processMarketData walks the cursor and passes each
 * PackageHeader to processLevel2Message. That method scans the package entries, skips everything
 * but TradeEntry, and formats each trade into one reused buffer. Entries of other types and other
 * message types are ignored.
 */
package lansaren.ember.algorithm.samples.orderbook;

import lansaren.anvil.util.AsciiStringBuilder;
import lansaren.ember.timebase.util.ParentIgnoringTypeLoader;
import lansaren.qsrv.hf.pub.InstrumentMessage;
import lansaren.qsrv.hf.tickdb.pub.DXTickDB;
import lansaren.qsrv.hf.tickdb.pub.DXTickStream;
import lansaren.qsrv.hf.tickdb.pub.SelectionOptions;
import lansaren.qsrv.hf.tickdb.pub.TickCursor;
import lansaren.qsrv.hf.tickdb.pub.TickDBFactory;
import lansaren.timebase.api.messages.universal.BaseEntryInfo;
import lansaren.timebase.api.messages.universal.PackageHeader;
import lansaren.timebase.api.messages.universal.TradeEntry;
import lansaren.util.collections.generated.ObjectArrayList;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * Demonstrate reading Level 2 data (TradeEntry) from a stream, using Universal package.
 *
 */
public class Level2TradesScannerSample {

    /**
     * Reused for each printed line and cleared before every trade, so it holds only one line at a
     * time.
     */
    private final AsciiStringBuilder   buffer = new AsciiStringBuilder(256);

    public static void main(String[] args) throws ParseException {
        //Configuration
        final String timebaseUrl = "dxtick://localhost:8011";
        final String streams = "COINBASE,KRAKEN,BINANCE";
        // Parsed in the JVM's default time zone, so the same text gives a different start instant
        // on machines in other zones.
        final long startTime = parseTimestamp("2021-01-04 22:18:34.370");

        //Start sample
        try (DXTickDB timebase = TickDBFactory.openFromUrl(timebaseUrl, true)) {
            final SelectionOptions options = new SelectionOptions(false, false);
            // The cursor decodes messages with this type loader rather than the default one.
            options.typeLoader = ParentIgnoringTypeLoader.INSTANCE;

            // The cast picks the overload taking a symbol array; the array of streams comes from
            // getStreams.
            try (TickCursor cursor = timebase.select(startTime, options, null, (CharSequence[])null,
                    getStreams(timebase, streams))) {
                final Level2TradesScannerSample sample = new Level2TradesScannerSample();
                sample.processMarketData(cursor);
            }
        }
    }

    private void processMarketData(TickCursor cursor) {
        while (cursor.next()) {
            InstrumentMessage message = cursor.getMessage();
            if (message instanceof PackageHeader) {
                processLevel2Message((PackageHeader)message);
            }
        }
    }

    private void processLevel2Message(PackageHeader dataPackage) {
        final long timestamp = dataPackage.getTimeStampMs();
        final CharSequence instrumentSymbol = dataPackage.getSymbol();
        final ObjectArrayList<BaseEntryInfo> entries = dataPackage.getEntries();

        // Indexed loop over the entry list instead of an iterator; each package can hold a mix of
        // entry types.
        for (int i = 0; i < entries.size(); i++) {
            final BaseEntryInfo packageEntry = entries.get(i);
            if(packageEntry instanceof TradeEntry) {
                final TradeEntry trade = (TradeEntry)packageEntry;
                // The line is timestamp, symbol, exchange, size and price, then match id and side
                // only when present, as in "<time> BTCUSD <exch> 0.5 30000 <matchId> BUY".
                buffer.clear().appendTimestamp(timestamp).append(' ').append(instrumentSymbol).append(' ');
                buffer.appendAlphanumeric(trade.getExchangeId()).append(' ')
                        .appendDecimal64(trade.getSize()).append(' ').appendDecimal64(trade.getPrice());
                if(trade.hasMatchId()) {
                    buffer.append(' ').append(trade.getMatchId());
                }
                if (trade.hasSide()) {
                    buffer.append(' ').append(trade.getSide());
                }

                System.out.println(buffer);  // print trade entry
            }
        }
    }

    private static long parseTimestamp(String timestamp) throws ParseException {
        // The pattern uses hh, the 12-hour field, for the hour.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss.SSS");
        dateFormat.setTimeZone(TimeZone.getDefault());
        return dateFormat.parse(timestamp).getTime();
    }

    private static DXTickStream[] getStreams(DXTickDB timebase, String streams) {
        List<DXTickStream> result = new ArrayList<>();
        // The list is split on commas without trimming, so "A, B" looks up a stream named " B".
        String[] streamKeys = streams.split(",");

        for (String streamKey : streamKeys) {
            DXTickStream stream = timebase.getStream(streamKey);

            // The first unknown key aborts the whole run; no partial list is returned.
            if (stream == null)
                throw new IllegalArgumentException("Stream does not exist: \"" + streamKey + '\"');

            result.add(stream);
        }

        // The array is sized to the key count, which equals the list size because any missing
        // stream throws first.
        return result.toArray(new DXTickStream[streamKeys.length]);
    }
}
