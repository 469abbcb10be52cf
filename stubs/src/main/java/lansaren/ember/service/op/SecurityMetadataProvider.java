// Stand-in for the execution server's security metadata: instruments by symbol, as their latest updates gave them.
package lansaren.ember.service.op;

import lansaren.ember.message.smd.InstrumentUpdate;
import lansaren.ember.service.data.InstrumentInfo;

@FunctionalInterface
public interface SecurityMetadataProvider {
    /** The instrument with that symbol, or null. */
    InstrumentInfo get(CharSequence symbol);

    /** Its latest update, or null. */
    default InstrumentUpdate getSMD(CharSequence symbol) {
        InstrumentInfo info = get(symbol);
        return info == null ? null : info.getInstrument();
    }
}
