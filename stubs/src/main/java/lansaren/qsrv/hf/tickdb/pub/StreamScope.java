// Stand-in for the tick database client: how long a stream's messages are kept.
package lansaren.qsrv.hf.tickdb.pub;

public enum StreamScope {
    DURABLE
}
