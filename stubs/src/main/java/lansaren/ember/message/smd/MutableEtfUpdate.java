// Stand-in for the execution server's security metadata messages: an ETF.
package lansaren.ember.message.smd;

public class MutableEtfUpdate extends MutableInstrumentUpdate implements EtfUpdate {
    public void copyFrom(EtfUpdate source) {
        super.copyFrom(source);
    }
}
