// Stand-in for the tick database's message API: a writable record.
package lansaren.qsrv.hf.pub;

public interface RecordInterface extends RecordInfo {
    RecordInterface copyFrom(RecordInfo template);

    RecordInterface nullify();

    RecordInterface reset();

    RecordInterface clone();
}
