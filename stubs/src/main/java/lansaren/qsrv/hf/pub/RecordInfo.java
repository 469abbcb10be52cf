// Stand-in for the tick database's message API: the read-only view of a record.
package lansaren.qsrv.hf.pub;

public interface RecordInfo extends java.io.Serializable {
}
