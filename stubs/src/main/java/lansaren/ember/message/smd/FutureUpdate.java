// Stand-in for the execution server's security metadata messages: a future.
package lansaren.ember.message.smd;

public interface FutureUpdate extends InstrumentUpdate {
}
