/*
 * Decodes system messages arriving on instrument streams and reacts to them. onMessage ignores
 * anything that is not a BlotterSystemMessage, parses the message value's text as JSON into
 * SystemMessageDto, logs its type and dispatches on it; only SECURITY_REQUEST has an action, which
 * triggers a fresh snapshot through the algorithm's outgoing processor, and parse errors propagate
 * to the caller.
 */
package lansaren.blotter.service.algorithm.processors;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import lansaren.blotter.dto.SystemMessageDto;
import lansaren.blotter.messages.service.BlotterSystemMessage;
import lansaren.blotter.service.algorithm.ServiceAlgorithm;
import lansaren.qsrv.hf.pub.InstrumentMessage;

public class IncomingMessageProcessor {

    private final ServiceAlgorithm serviceAlgorithm;
    private final ObjectMapper objectMapper;
    /**
     * Holds the most recently parsed message; onMessage must set it before processSystemMessage
     * reads it, and each new message overwrites it.
     */
    private SystemMessageDto serviceMessageDto;

    public IncomingMessageProcessor(ServiceAlgorithm serviceAlgorithm) {
        this.serviceAlgorithm = serviceAlgorithm;
        this.objectMapper = new ObjectMapper();
    }

    public void onMessage(InstrumentMessage instrumentMessage) throws JsonProcessingException {
        if(instrumentMessage instanceof BlotterSystemMessage){
            BlotterSystemMessage systemMessage = (BlotterSystemMessage) instrumentMessage;

            this.serviceMessageDto = objectMapper.readValue(systemMessage.getValue().toString(), SystemMessageDto.class);
            serviceAlgorithm.getLogger().info().append("onMessage: ").append(serviceMessageDto.getType()).commit();
            processSystemMessage();
        }
    }

    private void processSystemMessage() throws JsonProcessingException {
        switch (serviceMessageDto.getType()){
            case SECURITY_REQUEST:
                serviceAlgorithm.getOutgoingMessageProcessor().sendInstrumentSnapshot();
                break;
            default:
                break;
        }
    }
}
