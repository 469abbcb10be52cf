// Stand-in for the execution server's security metadata messages: a future.
package lansaren.ember.message.smd;

public class MutableFutureUpdate extends MutableInstrumentUpdate implements FutureUpdate {
}
