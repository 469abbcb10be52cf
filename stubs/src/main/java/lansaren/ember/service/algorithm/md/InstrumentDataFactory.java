// Stand-in for the execution server's algorithm API: makes an algorithm's instrument data for a symbol.
package lansaren.ember.service.algorithm.md;

import lansaren.ember.message.smd.InstrumentType;

@FunctionalInterface
public interface InstrumentDataFactory<I> {
    I create(CharSequence symbol, InstrumentType instrumentType);
}
