// Stand-in for the execution server's security metadata messages: an index.
package lansaren.ember.message.smd;

public class MutableIndexUpdate extends MutableInstrumentUpdate implements IndexUpdate {
    public void copyFrom(IndexUpdate source) {
        super.copyFrom(source);
    }
}
