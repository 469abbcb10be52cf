/*
 * Publishes the security snapshot that tells subscribers which symbols have trading destinations
 * and which have market-data exchanges. One BlotterSystemMessage (symbol SYSTEM, CUSTOM type) and
 * one SystemMessageDto are created once and reused for every send, so each call resets the DTO,
 * rebuilds its security list from the settings, serialises it to JSON into the message value and
 * sends that same message object on the service channel. The settings lists are reread on every
 * call, so the snapshot reflects their contents at send time.
 */
package lansaren.blotter.service.algorithm.processors;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.blotter.dto.SecurityDto;
import lansaren.blotter.dto.SystemMessageDto;
import lansaren.blotter.dto.SystemMessageType;
import lansaren.blotter.messages.service.BlotterSystemMessage;
import lansaren.blotter.service.algorithm.ServiceAlgorithm;
import lansaren.blotter.service.algorithm.model.SecurityInformation;
import lansaren.data.stream.MessageChannel;
import lansaren.gflog.Log;
import lansaren.qsrv.hf.pub.InstrumentMessage;
import lansaren.qsrv.hf.pub.InstrumentType;
import lansaren.util.collections.CharSeqToObjMap;
import lansaren.util.collections.generated.LongArrayList;

import java.util.ArrayList;
import java.util.List;

public class OutgoingMessageProcessor {
    private final MessageChannel<? super InstrumentMessage> messageChannel;
    private final ServiceAlgorithm algorithm;
    private final Log logger;

    private final BlotterSystemMessage blotterSystemMessage;
    private final SystemMessageDto serviceMessageDto;
    private final ObjectMapper objectMapper;


    public OutgoingMessageProcessor(ServiceAlgorithm algorithm) {
        this.algorithm = algorithm;
        this.messageChannel = algorithm.getServiceChannel();
        this.logger = algorithm.getContext().getLogger();

        this.blotterSystemMessage = new BlotterSystemMessage();
        blotterSystemMessage.setInstrumentType(InstrumentType.CUSTOM);
        blotterSystemMessage.setSymbol("SYSTEM");

        this.serviceMessageDto = new SystemMessageDto();
        this.objectMapper = new ObjectMapper();

    }

    /**
     * Clears the security list left by the previous send and sets the new type, so stale entries
     * never leak into a new snapshot.
     */
    private void resetSystemMessage(SystemMessageType systemMessageType){
        serviceMessageDto.setSecurities(null);
        serviceMessageDto.setType(systemMessageType);

    }

    /**
     * Encodes each exchange name to a long with AlphanumericCodec, keeping list order; an empty
     * list gives an empty result.
     */
    private LongArrayList getExchangeIds(List<String> exchanges) {
        LongArrayList availableExchanges = new LongArrayList();
        for (int j = 0; j < exchanges.size(); j++) {
            availableExchanges.add(AlphanumericCodec.encode(exchanges.get(j)));
        }
        return availableExchanges;
    }

    /**
     * Get-or-create by symbol: a symbol seen in both lists shares one DTO, so it ends up carrying
     * both destinations and exchanges.
     */
    private SecurityDto getSecurityDto(String symbol, CharSeqToObjMap<CharSequence, SecurityDto> securities) {
        SecurityDto dto = securities.get(symbol, null);
        if(dto == null){
            SecurityDto securityDto = new SecurityDto();
            securityDto.setSymbol(symbol);
            securities.put(symbol, securityDto);
        }

        return securities.get(symbol, null);
    }

    public void sendInstrumentSnapshot() throws JsonProcessingException {

        logger.info().append("Send Instrument Snapshot").commit();

        resetSystemMessage(SystemMessageType.SECURITY_RESPONSE);
        CharSeqToObjMap<CharSequence, SecurityDto> securities = new CharSeqToObjMap<>();
        // Example: trading [X: A] and market data [X: B, Y: C] give two DTOs, X with destinations
        // [enc(A)] and exchanges [enc(B)], Y with exchanges [enc(C)] only; if a symbol repeats
        // within one list, its later entry replaces the earlier value.
        for (int i = 0; i < algorithm.getAlgorithmSettings().getTradingSMI().size(); i++) {
            SecurityInformation si = algorithm.getAlgorithmSettings().getTradingSMI().get(i);

            SecurityDto securityDto = getSecurityDto(si.getSymbol(), securities);
            securityDto.setAvailableDestinations(getExchangeIds(si.getExchanges()));
        }

        for (int i = 0; i < algorithm.getAlgorithmSettings().getMarketDataSMI().size(); i++) {
            SecurityInformation si = algorithm.getAlgorithmSettings().getMarketDataSMI().get(i);

            SecurityDto securityDto = getSecurityDto(si.getSymbol(), securities);
            securityDto.setAvailableExchanges(getExchangeIds(si.getExchanges()));
        }
        // A new list is attached on each send, then filled from the map's entries.
        serviceMessageDto.setSecurities(new ArrayList<>());
        securities.forEach(s -> serviceMessageDto.getSecurities().add(s));

        blotterSystemMessage.setValue(objectMapper.writeValueAsString(serviceMessageDto));
        messageChannel.send(blotterSystemMessage);
    }
}
