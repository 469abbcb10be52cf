// Stand-in for the execution server's security metadata messages: an option.
package lansaren.ember.message.smd;

public class MutableOptionUpdate extends MutableInstrumentUpdate implements OptionUpdate {
    public void copyFrom(OptionUpdate source) {
        super.copyFrom(source);
    }
}
