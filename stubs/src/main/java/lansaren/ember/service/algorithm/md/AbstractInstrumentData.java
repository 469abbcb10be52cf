// Stand-in for the execution server's algorithm API: instrument data with its symbol and type.
package lansaren.ember.service.algorithm.md;

import lansaren.ember.message.smd.InstrumentType;
import lansaren.qsrv.hf.pub.InstrumentMessage;

public abstract class AbstractInstrumentData implements InstrumentData {
    private final String symbol;
    private final InstrumentType instrumentType;

    protected AbstractInstrumentData(CharSequence symbol, InstrumentType instrumentType) {
        this.symbol = symbol.toString();
        this.instrumentType = instrumentType;
    }

    @Override
    public String getSymbol() {
        return symbol;
    }

    public InstrumentType getInstrumentType() {
        return instrumentType;
    }

    @Override
    public void onMarketMessage(InstrumentMessage message) {
    }
}
