// Stand-in for the execution server's security metadata messages: an option.
package lansaren.ember.message.smd;

public interface OptionUpdate extends InstrumentUpdate {
}
