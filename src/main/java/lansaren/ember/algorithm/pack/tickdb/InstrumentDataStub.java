/*
 * Minimal per-instrument holder that keeps only the symbol and instrument type given to its base
 * class and discards market messages.
 */
package lansaren.ember.algorithm.pack.tickdb;

import lansaren.ember.message.smd.InstrumentType;
import lansaren.ember.service.algorithm.md.AbstractInstrumentData;
import lansaren.qsrv.hf.pub.InstrumentMessage;

class InstrumentDataStub extends AbstractInstrumentData {

    InstrumentDataStub(CharSequence symbol, InstrumentType instrumentType) {
        super(symbol, instrumentType);
    }

    @Override
    public void onMarketMessage(InstrumentMessage message) {
        // Ignore
    }

}
