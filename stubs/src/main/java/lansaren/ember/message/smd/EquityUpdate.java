// Stand-in for the execution server's security metadata messages: an equity.
package lansaren.ember.message.smd;

public interface EquityUpdate extends InstrumentUpdate {
}
