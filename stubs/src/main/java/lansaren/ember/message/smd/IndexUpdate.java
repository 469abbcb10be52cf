// Stand-in for the execution server's security metadata messages: an index.
package lansaren.ember.message.smd;

public interface IndexUpdate extends InstrumentUpdate {
}
