// Stand-in for the tick database client: a stream of messages.
package lansaren.qsrv.hf.tickdb.pub;

public interface TickStream {
}
