/*
 * Writes one Currency security record into the securities stream and then returns. main opens the
 * database, creates a loader on the stream, fills in the symbol, current time, and base and quote
 * currencies, and sends the record. The try blocks close the loader before the database.
 */
package lansaren.ember.algorithm.samples.smd;

import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.qsrv.hf.pub.CurrencyCodec;
import lansaren.qsrv.hf.pub.InstrumentMessageInfo;
import lansaren.qsrv.hf.tickdb.pub.DXTickDB;
import lansaren.qsrv.hf.tickdb.pub.DXTickStream;
import lansaren.qsrv.hf.tickdb.pub.LoadingOptions;
import lansaren.qsrv.hf.tickdb.pub.TickDBFactory;
import lansaren.qsrv.hf.tickdb.pub.TickLoader;
import lansaren.timebase.api.messages.securities.Currency;

public class SecurityMetadataAppendSample {

    public static void          main(String[] args) {
        final String            timebaseUrl = "dxtick://localhost:8011";

        try (final DXTickDB     timebase = TickDBFactory.openFromUrl(timebaseUrl, false)) {
            final LoadingOptions loadingOptions = new LoadingOptions();
            final DXTickStream stream = timebase.getStream("securities");
            try (TickLoader<InstrumentMessageInfo> loader = stream.createLoader()) {

                Currency currency = new Currency();
                // The record is stamped with the current wall-clock time, so each run appends a
                // new record instead of reusing a fixed instant.
                currency.setTimeStampMs(System.currentTimeMillis());
                currency.setSymbol("USDUSDC");
                // Each currency is stored twice, once as a CurrencyCodec short code and once as an
                // AlphanumericCodec value.
                currency.setBaseCurrency(CurrencyCodec.codeToShort("BTC"));
                currency.setBaseCurrencyAlphanumeric(AlphanumericCodec.encode("BTC"));
                currency.setCurrencyCode(CurrencyCodec.codeToShort("USD"));
                currency.setCurrencyAlphanumeric(AlphanumericCodec.encode("USD"));

                // The single record is sent, and the loader is closed when its try block ends.
                loader.send(currency);
            }
        }
    }
}
