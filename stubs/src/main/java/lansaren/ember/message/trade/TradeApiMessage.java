// Stand-in for the execution server's trade message API: the common part of requests and events.
package lansaren.ember.message.trade;

import lansaren.ember.message.smd.InstrumentType;
import lansaren.util.collections.generated.ObjectList;

public interface TradeApiMessage {

    long getSequence();

    long getSourceId();

    long getDestinationId();

    boolean hasDestinationId();

    long getTimestamp();

    boolean hasTimestamp();

    CharSequence getSymbol();

    boolean hasSymbol();

    InstrumentType getInstrumentType();

    boolean hasInstrumentType();

    ObjectList<CustomAttribute> getAttributes();

    boolean hasAttributes();
}
