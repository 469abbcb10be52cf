// Stand-in for the execution server's security metadata messages: kind of currency pair.
package lansaren.ember.message.smd;

public enum CurrencyType {
    CROSS
}
