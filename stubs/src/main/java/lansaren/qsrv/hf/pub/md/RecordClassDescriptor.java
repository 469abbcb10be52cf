// Stand-in for the tick database's schema: a described message type.
package lansaren.qsrv.hf.pub.md;

public class RecordClassDescriptor extends ClassDescriptor {
    public RecordClassDescriptor(String name) {
        super(name);
    }
}
