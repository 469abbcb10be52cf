// Stand-in for the execution server's algorithm API: what an algorithm keeps about one instrument.
package lansaren.ember.service.algorithm.md;

import lansaren.ember.message.smd.InstrumentUpdate;
import lansaren.qsrv.hf.pub.InstrumentMessage;

public interface InstrumentData {
    String getSymbol();

    /** A market message for this instrument's symbol. */
    void onMarketMessage(InstrumentMessage message);

    /** The instrument's security metadata, on each update the algorithm receives. */
    default void onInstrumentUpdate(InstrumentUpdate update) {
    }
}
