// Stand-in for the execution server's algorithm API: what the server gives an algorithm it creates.
package lansaren.ember.service.algorithm;

import lansaren.anvil.service.ShutdownResponseHandler;
import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.clock.EpochClock;
import lansaren.anvil.util.counter.CounterFactory;
import lansaren.anvil.util.timer.Timer;
import lansaren.data.stream.MessageChannel;
import lansaren.data.stream.MessageSource;
import lansaren.ember.service.InstrumentSnapshot;
import lansaren.ember.service.OrderMessageHandler;
import lansaren.ember.service.SessionEventHandler;
import lansaren.ember.service.fees.ExchangeFeesProvider;
import lansaren.ember.service.price.api.CurrencyConversionService;
import lansaren.gflog.Log;
import lansaren.qsrv.hf.pub.InstrumentMessage;
import lansaren.qsrv.hf.tickdb.pub.LoadingOptions;
import lansaren.qsrv.hf.tickdb.pub.SelectionOptions;
import lansaren.qsrv.hf.tickdb.pub.StreamOptions;
import lansaren.qsrv.hf.tickdb.pub.WritableTickDB;
import lansaren.qsrv.hf.tickdb.pub.topic.settings.TopicSettings;
import lansaren.securitymaster.InstrumentMetadataProvider;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

public interface AlgorithmContext {
    /** The algorithm's name, encoded with AlphanumericCodec. */
    @Alphanumeric
    long getId();

    String getName();

    EpochClock getClock();

    /** Runs callbacks on the clock's time. */
    Timer getTimer();

    Log getLogger();

    /** Takes the algorithm's requests to their destinations and its events to their clients. */
    OrderMessageHandler getOMS();

    /** Tells the other algorithms the session status of this one (as a venue of theirs); null: nobody listens. */
    SessionEventHandler getSessionEventHandler();

    /** Where the algorithm answers a shutdown request. */
    ShutdownResponseHandler getShutdownResponseHandler();

    /** The configured market data subscription, or null. */
    MarketSubscription getMarketSubscription();

    /** The security metadata of every instrument known so far. */
    InstrumentSnapshot getInstrumentSnapshot();

    /** The central security master (the runner's config "venues"). */
    InstrumentMetadataProvider getRemoteSecurityMetadataProvider();

    /** The exchanges' fee schedules (the runner's config "fees"). */
    ExchangeFeesProvider getExchangeFeesProvider();

    /** Currency rates to the main currency (the runner's config "rates"). */
    CurrencyConversionService getPricingService();

    /** The group of a trader (the runner's config "traderGroups"), or null. */
    CharSequence getTraderGroup(CharSequence trader);

    /** Named values published for monitoring. */
    CounterFactory getCounterFactory();

    /** Null: no throttling of repeated errors. */
    ErrorThrottlerManager getErrorThrottlerManager();

    // The tick database: streams absent when asked for here are created empty.

    /** The tick database (the folder named by the system property timebase.dir). */
    WritableTickDB _getTimeBase();

    /** Stores what it is sent in the stream and prints each message. */
    <T> MessageChannel<T> createOutputChannel(String stream, Class<?>... types);

    /** As above; the settings are applied before the stream is created. */
    <T> MessageChannel<T> createOutputChannel(String stream, BiConsumer<StreamOptions, LoadingOptions> settings, Class<?>... types);

    /** Prints each message it is sent, and stores it in the topic's copy-to stream if set. */
    <T> MessageChannel<T> createOutputTopic(String topic, BiConsumer<TopicSettings, LoadingOptions> settings, Class<?>... types);

    /** The stream's messages from its start. */
    SourcePoller createInputPoller(String stream, Consumer<InstrumentMessage> consumer);

    SourcePoller createInputPoller(String stream, long time, SelectionOptions options, String[] types, CharSequence[] symbols,
                                   Consumer<InstrumentMessage> consumer);

    MessageSource<InstrumentMessage> createInputChannel(String stream, long time, SelectionOptions options);
}
