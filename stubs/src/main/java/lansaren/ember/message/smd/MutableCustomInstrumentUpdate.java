// Stand-in for the execution server's security metadata messages: a custom instrument.
package lansaren.ember.message.smd;

public class MutableCustomInstrumentUpdate extends MutableInstrumentUpdate implements CustomInstrumentUpdate {
}
