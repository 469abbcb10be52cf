// Stand-in for a caller of the SOR preview service (not a product class): wires it over the stand-ins and asks it once.
package lansaren.ember.host;

import com.epam.deltix.dfp.Decimal64Utils;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.ember.algorithm.pack.sor.ExecutionPlan;
import lansaren.ember.algorithm.pack.sor.SORAlgorithmFactory;
import lansaren.ember.algorithm.pack.sor.preview.AsyncSORPreviewService;
import lansaren.ember.algorithm.pack.sor.preview.SORPreviewLPInfo;
import lansaren.ember.algorithm.pack.sor.preview.SORPreviewRequest;
import lansaren.ember.algorithm.pack.sor.preview.SORPreviewServiceImpl;
import lansaren.ember.algorithm.pack.sor.preview.SORPreviewServiceWorker;
import lansaren.ember.algorithm.util.EligibleLPsInfo;
import lansaren.ember.message.smd.InstrumentUpdate;
import lansaren.ember.message.trade.Side;
import lansaren.ember.message.trade.TimeInForce;
import lansaren.ember.service.MarketMessageHandler;
import lansaren.ember.service.algorithm.MarketSupplier;
import lansaren.qsrv.hf.tickdb.pub.DXTickDB;
import lansaren.qsrv.hf.tickdb.pub.SelectionOptions;
import lansaren.qsrv.hf.tickdb.pub.TickCursor;
import lansaren.qsrv.hf.tickdb.pub.TickDBFactory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * {@code SORPreview <config.json> <stream> BUY|SELL <qty> <symbol> [price=] [tif=] [lps=<eligible LPs>] [levels=true]}:
 * the service takes the SOR settings (first algorithm), instruments, subscribed symbols, venues, fees and rates of
 * the runner's config; its worker reads the tick-database stream to its end; then the plan (no price: MARKET; levels:
 * one entry per book level), the symbol's exchange info and the exchange list are asked for and printed.
 */
public final class SORPreview {
    private SORPreview() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 5) {
            System.err.println("Usage: SORPreview <config.json> <stream> BUY|SELL <qty> <symbol> [price=] [tif=] [lps=] [levels=true]");
            System.exit(2);
        }
        ObjectMapper mapper = new ObjectMapper().findAndRegisterModules()
                .setVisibility(PropertyAccessor.SETTER, JsonAutoDetect.Visibility.PUBLIC_ONLY);
        JsonNode config = mapper.readTree(Files.readString(Path.of(args[0])));
        SORAlgorithmFactory sor = mapper.readerForUpdating(new SORAlgorithmFactory()).readValue(config.path("algorithms").path(0).path("settings"));
        List<InstrumentUpdate> instruments = new ArrayList<>();
        config.path("instruments").forEach(node -> instruments.add(AlgorithmHost.instrument(node)));
        List<String> symbols = new ArrayList<>();
        config.path("subscription").path("symbols").forEach(symbol -> symbols.add(symbol.asText()));

        SORPreviewServiceImpl service = new SORPreviewServiceImpl("SORPreview", HostConfig.venues(config),
                handler -> instruments.forEach(update -> AlgorithmHost.send(update, handler)), HostConfig.fees(config),
                sor.getPrioritizedExchanges(), sor.getExchangeConstraints(), symbols, false, sor.getStateMarketDataTimeout(),
                sor.isSmartOrderTransformation(), HostConfig.rates(config));
        AsyncSORPreviewService async = new AsyncSORPreviewService();
        DXTickDB db = TickDBFactory.openFromUrl("dxtick://localhost:8011", true);
        TickCursor cursor = db.select(Long.MIN_VALUE, new SelectionOptions(false, false), null, null, db.getStream(args[1]));
        SORPreviewServiceWorker worker = new SORPreviewServiceWorker(service, new MarketSupplier() {
            @Override
            public int poll(MarketMessageHandler handler, int limit) {
                int count = 0;
                for (; count < limit && cursor.next(); count++)
                    handler.onMarketMessage(cursor.getMessage());
                return count;
            }

            @Override
            public void open() {
            }

            @Override
            public void close() {
                cursor.close();
            }
        }, null, async.getJobQueue());

        // the worker's cycles by hand: the stream first, then one cycle answers the three calls
        worker.onOpen();
        while (worker.doWork() > 0)
            ;
        String symbol = args[4];
        CompletableFuture<ExecutionPlan> plan = async.preview(request(Arrays.copyOfRange(args, 2, args.length)));
        CompletableFuture<SORPreviewLPInfo[]> exchangeInfo = async.exchangeInfo(symbol);
        CompletableFuture<long[]> exchanges = async.listExchanges();
        worker.doWork();
        worker.onClose();

        System.out.println("Plan:\n" + plan.get());
        System.out.println("Exchange info of " + symbol + ": " + Arrays.toString(exchangeInfo.get()));
        System.out.println("Exchanges: " + Arrays.stream(exchanges.get()).mapToObj(AlphanumericCodec::decode).toList());
    }

    private static SORPreviewRequest request(String[] words) {
        SORPreviewRequest request = new SORPreviewRequest();
        request.side = Side.valueOf(words[0]);
        request.quantity = Decimal64Utils.parse(words[1]);
        request.symbol = words[2];
        request.limitPrice = Decimal64Utils.NaN;
        request.timeInForce = TimeInForce.IMMEDIATE_OR_CANCEL;
        for (int i = 3; i < words.length; i++) {
            String[] option = words[i].split("=", 2);
            switch (option[0]) {
                case "price" -> request.limitPrice = Decimal64Utils.parse(option[1]);
                case "tif" -> request.timeInForce = TimeInForce.valueOf(option[1]);
                case "lps" -> (request.eligibleLPs = new EligibleLPsInfo()).setEligibleLPs(option[1]);
                case "levels" -> request.reportIndividualExecutions = Boolean.parseBoolean(option[1]);
                default -> throw new IllegalArgumentException("unknown option " + words[i]);
            }
        }
        return request;
    }
}
