// Stand-in for the execution server's security metadata messages: instrument type.
package lansaren.ember.message.smd;

public enum InstrumentType {
    FX, FUTURE, CUSTOM
}
