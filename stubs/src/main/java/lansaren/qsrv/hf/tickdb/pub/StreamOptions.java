// Stand-in for the tick database client: the description of a stream to create.
package lansaren.qsrv.hf.tickdb.pub;

import lansaren.qsrv.hf.pub.md.RecordClassDescriptor;

public class StreamOptions {
    public final StreamScope scope;
    public final String name;
    public final String description;
    public final int distributionFactor;
    /** The stream's message types (the stand-in stores any message, so they are a description only). */
    public RecordClassDescriptor[] types = {};

    public StreamOptions(StreamScope scope, String name, String description, int distributionFactor) {
        this.scope = scope;
        this.name = name;
        this.description = description;
        this.distributionFactor = distributionFactor;
    }

    public void setFixedType(RecordClassDescriptor type) {
        types = new RecordClassDescriptor[]{type};
    }

    public void setPolymorphic(RecordClassDescriptor... types) {
        this.types = types;
    }
}
