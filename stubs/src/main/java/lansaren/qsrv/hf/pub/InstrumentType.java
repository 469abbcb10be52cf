// Stand-in for the tick database's message API: the instrument types.
package lansaren.qsrv.hf.pub;

public enum InstrumentType {
    EQUITY, OPTION, FUTURE, BOND, FX, INDEX, ETF, CUSTOM, SYNTHETIC
}
