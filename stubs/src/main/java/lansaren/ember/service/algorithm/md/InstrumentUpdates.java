// Stand-in helper for the execution server's algorithm API: every type of instrument update goes to one method.
package lansaren.ember.service.algorithm.md;

import lansaren.ember.message.smd.*;
import lansaren.ember.service.InstrumentUpdateHandler;

public interface InstrumentUpdates extends InstrumentUpdateHandler {
    void onInstrumentUpdate(InstrumentUpdate update);

    @Override
    default void onBondUpdate(BondUpdate update) {
        onInstrumentUpdate(update);
    }

    @Override
    default void onCfdUpdate(CfdUpdate update) {
        onInstrumentUpdate(update);
    }

    @Override
    default void onCurrencyUpdate(CurrencyUpdate update) {
        onInstrumentUpdate(update);
    }

    @Override
    default void onCustomInstrumentUpdate(CustomInstrumentUpdate update) {
        onInstrumentUpdate(update);
    }

    @Override
    default void onEquityUpdate(EquityUpdate update) {
        onInstrumentUpdate(update);
    }

    @Override
    default void onEtfUpdate(EtfUpdate update) {
        onInstrumentUpdate(update);
    }

    @Override
    default void onFutureUpdate(FutureUpdate update) {
        onInstrumentUpdate(update);
    }

    @Override
    default void onIndexUpdate(IndexUpdate update) {
        onInstrumentUpdate(update);
    }

    @Override
    default void onOptionUpdate(OptionUpdate update) {
        onInstrumentUpdate(update);
    }

    @Override
    default void onSyntheticUpdate(SyntheticUpdate update) {
        onInstrumentUpdate(update);
    }
}
