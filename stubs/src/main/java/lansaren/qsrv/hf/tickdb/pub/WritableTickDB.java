// Stand-in for the tick database client: a database whose streams can be written.
package lansaren.qsrv.hf.tickdb.pub;

public interface WritableTickDB {
    /** The stream, or null when absent. */
    DXTickStream getStream(String key);
}
