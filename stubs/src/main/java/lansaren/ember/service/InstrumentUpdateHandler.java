// Stand-in for the execution server's service API: receives security metadata, one update per instrument type.
package lansaren.ember.service;

import lansaren.ember.message.smd.*;

public interface InstrumentUpdateHandler {
    void onBondUpdate(BondUpdate update);

    void onCfdUpdate(CfdUpdate update);

    void onCurrencyUpdate(CurrencyUpdate update);

    void onCustomInstrumentUpdate(CustomInstrumentUpdate update);

    void onEquityUpdate(EquityUpdate update);

    void onEtfUpdate(EtfUpdate update);

    void onFutureUpdate(FutureUpdate update);

    void onIndexUpdate(IndexUpdate update);

    void onOptionUpdate(OptionUpdate update);

    void onSyntheticUpdate(SyntheticUpdate update);
}
