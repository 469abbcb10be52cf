// Stand-in for the tick database's schema: describes a message class.
package lansaren.qsrv.hf.pub.md;

import lansaren.timebase.api.SchemaElement;

import java.io.Serializable;

public class Introspector {
    public static Introspector createEmptyMessageIntrospector() {
        return new Introspector();
    }

    /** Named by the class's {@code @SchemaElement(name)}, else by the class name; the class must be storable. */
    public RecordClassDescriptor introspectRecordClass(String reason, Class<?> cls) throws IntrospectionException {
        if (!Serializable.class.isAssignableFrom(cls))
            throw new IntrospectionException(reason + ": " + cls.getName() + " cannot be stored (not Serializable)");
        SchemaElement schema = cls.getAnnotation(SchemaElement.class);
        return new RecordClassDescriptor(schema != null && !schema.name().isEmpty() ? schema.name() : cls.getName());
    }

    public static class IntrospectionException extends Exception {
        public IntrospectionException(String message) {
            super(message);
        }
    }
}
