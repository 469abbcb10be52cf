// Stand-in for the execution server's security metadata messages: a synthetic instrument.
package lansaren.ember.message.smd;

public class MutableSyntheticUpdate extends MutableInstrumentUpdate implements SyntheticUpdate {
    public void copyFrom(SyntheticUpdate source) {
        super.copyFrom(source);
    }
}
