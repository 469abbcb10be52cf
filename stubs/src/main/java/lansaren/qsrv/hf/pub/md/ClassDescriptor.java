// Stand-in for the tick database's schema: a described type, known by its name.
package lansaren.qsrv.hf.pub.md;

public class ClassDescriptor {
    private final String name;

    public ClassDescriptor(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
