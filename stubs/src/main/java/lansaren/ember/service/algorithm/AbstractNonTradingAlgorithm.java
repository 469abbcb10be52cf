// Stand-in for the execution server's algorithm API: the base of an algorithm that places no orders.
package lansaren.ember.service.algorithm;

import lansaren.ember.message.smd.InstrumentType;
import lansaren.ember.service.algorithm.md.InstrumentData;
import lansaren.qsrv.hf.pub.InstrumentMessage;

/**
 * Order requests and events are ignored. Every market message of the subscription goes to the instrument data
 * of its symbol, made on first use (CUSTOM unless security metadata made it first).
 */
public abstract class AbstractNonTradingAlgorithm<I extends InstrumentData> extends AbstractAlgorithmBase<I> {
    protected AbstractNonTradingAlgorithm(AlgorithmContext context) {
        super(context);
    }

    @Override
    public void onMarketMessage(InstrumentMessage message) {
        I instrument = message.hasSymbol() ? getOrCreate(message.getSymbol(), InstrumentType.CUSTOM) : null;
        if (instrument != null)
            instrument.onMarketMessage(message);
    }
}
