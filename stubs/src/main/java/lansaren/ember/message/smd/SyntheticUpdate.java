// Stand-in for the execution server's security metadata messages: a synthetic instrument.
package lansaren.ember.message.smd;

public interface SyntheticUpdate extends InstrumentUpdate {
}
