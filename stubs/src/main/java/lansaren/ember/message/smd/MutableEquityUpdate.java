// Stand-in for the execution server's security metadata messages: an equity.
package lansaren.ember.message.smd;

public class MutableEquityUpdate extends MutableInstrumentUpdate implements EquityUpdate {
    public void copyFrom(EquityUpdate source) {
        super.copyFrom(source);
    }
}
