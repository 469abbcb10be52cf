/*
 * Keeps a map from symbol to owner name, fed by InstrumentOwnerMessage. A null owner deletes the
 * symbol's entry, and getInstrumentOwner returns null for any symbol with no entry.
 */
package lansaren.ember.algorithm.pack.nor;

import lansaren.gflog.Log;
import lansaren.qsrv.hf.pub.InstrumentMessage;
import lansaren.util.collections.CharSequenceToObjectMap;

import java.util.function.Consumer;

public class InstrumentOwnerProcessor implements Consumer<InstrumentMessage> {
    private final Log logger;

    private final CharSequenceToObjectMap<String> instrumentOwners = new CharSequenceToObjectMap<>();

    public InstrumentOwnerProcessor(Log logger) {
        this.logger = logger;
    }

    @Override
    public void accept(InstrumentMessage message) {
        if (message instanceof InstrumentOwnerMessage) {
            logger.trace().append("Received symbol owner: ").append(message).commit();
            CharSequence owner = ((InstrumentOwnerMessage) message).getOwner();
            if (owner == null) {
                instrumentOwners.remove(message.getSymbol());
            } else {
                // Stores the owner as a String, so the map holds a String value rather than the
                // message's CharSequence.
                instrumentOwners.put(message.getSymbol(), owner.toString());
            }
        }
    }

    public String getInstrumentOwner(CharSequence symbol) {
        return instrumentOwners.get(symbol);
    }
}
