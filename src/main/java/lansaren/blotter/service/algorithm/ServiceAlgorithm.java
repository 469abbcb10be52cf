/*
 * Runs a non-trading algorithm that answers security-list requests on its own output channel.
 * Market messages for every instrument go to IncomingMessageProcessor, which parses system
 * requests and, for a security request, asks OutgoingMessageProcessor to publish a snapshot built
 * from the settings' trading and market-data lists. The same snapshot is also published once when
 * the algorithm opens, after base opening has run. Both processors keep a back-reference to this
 * object and reach its channel, logger, context and settings through the getters.
 */
package lansaren.blotter.service.algorithm;

import com.fasterxml.jackson.core.JsonProcessingException;

import lansaren.blotter.messages.service.BlotterSystemMessage;
import lansaren.blotter.service.algorithm.processors.IncomingMessageProcessor;
import lansaren.blotter.service.algorithm.processors.OutgoingMessageProcessor;
import lansaren.blotter.service.algorithm.settings.ServiceAlgorithmSettings;
import lansaren.data.stream.MessageChannel;
import lansaren.ember.service.algorithm.AbstractNonTradingAlgorithm;
import lansaren.ember.service.algorithm.AlgorithmContext;
import lansaren.ember.service.algorithm.md.AbstractInstrumentData;
import lansaren.ember.service.algorithm.md.InstrumentData;
import lansaren.ember.service.algorithm.md.InstrumentDataFactory;
import lansaren.gflog.Log;
import lansaren.qsrv.hf.pub.InstrumentMessage;

public class ServiceAlgorithm extends AbstractNonTradingAlgorithm<InstrumentData> {

    private final Log logger;
    private final ServiceAlgorithmSettings algorithmSettings;
    private final AlgorithmContext context;
    private final MessageChannel<? super InstrumentMessage> serviceChannel;
    private final IncomingMessageProcessor incomingMessageProcessor;
    private final OutgoingMessageProcessor outgoingMessageProcessor;

    public ServiceAlgorithm(
            AlgorithmContext context,
            ServiceAlgorithmSettings algorithmSettings) {
        super(context);
        this.algorithmSettings = algorithmSettings;
        this.context = context;
        this.logger = context.getLogger();
        // The channel must exist before the outgoing processor is built two lines below, because
        // that constructor copies getServiceChannel() and the context logger into its own fields
        // at construction time.
        this.serviceChannel = context.createOutputChannel(algorithmSettings.getServiceStreamName(), BlotterSystemMessage.class);
        this.incomingMessageProcessor = new IncomingMessageProcessor(this);
        this.outgoingMessageProcessor = new OutgoingMessageProcessor(this);
    }

    @Override protected InstrumentDataFactory<InstrumentData> createInstrumentDataFactory(){
        // Each instrument's data object forwards every market message to the incoming processor,
        // reading the field at call time; a JSON parse failure is printed to standard error and
        // dropped, so one bad message does not stop later ones.
        return (symbol, instrumentType) -> new AbstractInstrumentData(symbol, instrumentType) {
            @Override
            public void onMarketMessage(InstrumentMessage message){
                try {
                    incomingMessageProcessor.onMessage(message);
                } catch (JsonProcessingException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    @Override
    public void open(){
        super.open();
        try {
            outgoingMessageProcessor.sendInstrumentSnapshot();
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
    }

    public AlgorithmContext getContext() {
        return context;
    }

    public MessageChannel<? super InstrumentMessage> getServiceChannel() {
        return serviceChannel;
    }

    public OutgoingMessageProcessor getOutgoingMessageProcessor() {
        return outgoingMessageProcessor;
    }

    public ServiceAlgorithmSettings getAlgorithmSettings() {
        return algorithmSettings;
    }

    public Log getLogger() {
        return logger;
    }
}
