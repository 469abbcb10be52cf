// Stand-in for the execution server's security metadata messages: a bond.
package lansaren.ember.message.smd;

public interface BondUpdate extends InstrumentUpdate {
}
