// Stand-in for the execution server's security metadata messages: a currency pair.
package lansaren.ember.message.smd;

public interface CurrencyUpdate extends InstrumentUpdate {

    long getBaseCurrency();

    boolean hasBaseCurrency();

    CurrencyType getCurrencyType();
}
