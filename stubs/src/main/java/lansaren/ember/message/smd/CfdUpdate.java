// Stand-in for the execution server's security metadata messages: a CFD.
package lansaren.ember.message.smd;

public interface CfdUpdate extends InstrumentUpdate {
}
