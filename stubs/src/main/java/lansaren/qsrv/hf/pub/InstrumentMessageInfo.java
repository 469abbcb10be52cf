// Stand-in for the tick database's message API: the read-only view of a message about one instrument.
package lansaren.qsrv.hf.pub;

public interface InstrumentMessageInfo extends RecordInfo {
    CharSequence getSymbol();

    InstrumentType getInstrumentType();

    boolean hasInstrumentType();

    long getTimeStampMs();

    boolean hasTimeStampMs();

    long getNanoTime();
}
