// Stand-in for the execution server's security metadata messages: a bond.
package lansaren.ember.message.smd;

public class MutableBondUpdate extends MutableInstrumentUpdate implements BondUpdate {
    public void copyFrom(BondUpdate source) {
        super.copyFrom(source);
    }
}
