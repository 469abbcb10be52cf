// Stand-in for the execution server's security metadata: an instrument's metadata, as its latest update gave it.
package lansaren.ember.service.data;

import lansaren.ember.message.smd.InstrumentType;
import lansaren.ember.message.smd.InstrumentUpdate;

public class InstrumentInfo {
    private InstrumentUpdate instrument;

    public InstrumentInfo(InstrumentUpdate instrument) {
        this.instrument = instrument;
    }

    /** A later update of the same instrument replaces the one held; holders of this info see it. */
    public void setInstrument(InstrumentUpdate instrument) {
        this.instrument = instrument;
    }

    public String getSymbol() {
        return instrument.getSymbol().toString();
    }

    public InstrumentType getInstrumentType() {
        return instrument.getInstrumentType();
    }

    public InstrumentUpdate getInstrument() {
        return instrument;
    }

    /** The instrument's currency (alphanumeric), or Long.MIN_VALUE. */
    public long getDefaultOrderCurrency() {
        return instrument.getCurrency();
    }
}
