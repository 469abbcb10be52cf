// Stand-in for the tick database client: how a channel writes.
package lansaren.qsrv.hf.tickdb.pub;

import lansaren.qsrv.hf.pub.TypeLoader;

public class LoadingOptions {
    /** The classes of the stream's types; the stand-in stores each message's own class, so it needs none. */
    public TypeLoader typeLoader;
}
