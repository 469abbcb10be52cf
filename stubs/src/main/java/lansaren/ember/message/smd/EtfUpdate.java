// Stand-in for the execution server's security metadata messages: an ETF.
package lansaren.ember.message.smd;

public interface EtfUpdate extends InstrumentUpdate {
}
