// Stand-in for the execution server's security metadata messages: a CFD.
package lansaren.ember.message.smd;

public class MutableCfdUpdate extends MutableInstrumentUpdate implements CfdUpdate {
    public void copyFrom(CfdUpdate source) {
        super.copyFrom(source);
    }
}
