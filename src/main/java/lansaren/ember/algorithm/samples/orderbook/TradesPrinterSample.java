/*
 * Replays the NYMEX stream from a fixed start time and prints one line per trade entry found in
 * package headers. main resolves the streams and opens a cursor, and processMarketData passes each
 * package header to processLevel2Message. That method writes timestamp, symbol, exchange id, size
 * and price into a shared buffer, then adds match id and side when present. Other message types
 * are skipped silently.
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
import lansaren.qsrv.hf.tickdb.pub.TickStream;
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

public class TradesPrinterSample {

    /**
     * One buffer is reused for every printed line and cleared before each trade, so no per-trade
     * string is allocated.
     */
    private final AsciiStringBuilder    buffer = new AsciiStringBuilder(256);

    public static void          main(String[] args) throws ParseException {

        final String            timebaseUrl = "dxtick://timebase.example:8011";
        final String            streams = "NYMEX";
        // The start string is read in the JVM's default time zone, so the same text selects
        // different instants on machines set to different zones.
        final long              startTime = parseTimestamp("2020-01-11 12:00:00.000");

        try (final DXTickDB     timebase = TickDBFactory.openFromUrl(timebaseUrl, true)) {
            SelectionOptions        options = new SelectionOptions(false, true);

            options.typeLoader = ParentIgnoringTypeLoader.INSTANCE;

            try (TickCursor cursor = timebase.select(startTime, options, null, (CharSequence[]) null, getStreams(timebase, streams))) {
                final TradesPrinterSample           sample = new TradesPrinterSample();

                sample.processMarketData(cursor);
            }
        }
    }

    private void                    processMarketData(TickCursor cursor) {
        while (cursor.next()) {
            final InstrumentMessage     message = cursor.getMessage();

            if (message instanceof PackageHeader) {
                processLevel2Message((PackageHeader) message);
            }
        }
    }

    private void                        processLevel2Message(PackageHeader dataPackage) {
        // The timestamp and symbol come from the package, so every trade in one package prints the
        // same values for them.
        final long              timestamp = dataPackage.getTimeStampMs();
        final CharSequence      instrumentSymbol = dataPackage.getSymbol();

        final ObjectArrayList<BaseEntryInfo>    entries = dataPackage.getEntries();

        for (int i = 0; i < entries.size(); i++) {
            final BaseEntryInfo         packageEntry = entries.get(i);

            // Entries that are not trades, such as book levels within the same package, are
            // skipped.
            if (packageEntry instanceof TradeEntry) {
                final TradeEntry        trade = (TradeEntry) packageEntry;

                // Fields are separated by single spaces in a fixed order, with size and price
                // written as Decimal64 values and the exchange id as alphanumeric text.
                buffer.clear()
                        .appendTimestamp(timestamp).append(' ')
                        .append(instrumentSymbol).append(' ')
                        .appendAlphanumeric(trade.getExchangeId()).append(' ')
                        .appendDecimal64(trade.getSize()).append(' ')
                        .appendDecimal64(trade.getPrice());

                // Match id and side are optional and appended only when set, so lines for trades
                // lacking them are shorter.
                if (trade.hasMatchId())
                    buffer.append(' ').append(trade.getMatchId());

                if (trade.hasSide())
                    buffer.append(' ').append(trade.getSide());

                System.out.println(buffer);
            }
        }
    }

    private static long             parseTimestamp(String timestamp) throws ParseException {
        // A new formatter is built on each call, and the pattern requires milliseconds, so text
        // without the .SSS part throws ParseException.
        final DateFormat        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

        dateFormat.setTimeZone(TimeZone.getDefault());

        return dateFormat.parse(timestamp).getTime();
    }

    private static DXTickStream[]   getStreams(DXTickDB timebase, String streams) {
        final List<DXTickStream>    result = new ArrayList<>();
        // Each comma-separated key must name an existing stream, otherwise
        // IllegalArgumentException is thrown with that key.
        final String[]              streamKeys = streams.split(",");

        for (final String streamKey : streamKeys) {
            final DXTickStream  stream = timebase.getStream(streamKey);

            if (stream == null)
                throw new IllegalArgumentException("Stream does not exist: \"" + streamKey + '\"');

            result.add(stream);
        }

        // Streams are returned in the order the keys were given.
        return result.toArray(new DXTickStream[streamKeys.length]);
    }

}
