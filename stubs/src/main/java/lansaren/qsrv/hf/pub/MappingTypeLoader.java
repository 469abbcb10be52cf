// Stand-in for the tick database's message API: a type loader with classes bound to type names.
package lansaren.qsrv.hf.pub;

import lansaren.qsrv.hf.pub.md.ClassDescriptor;
import lansaren.util.lang.ExceptionHandler;

import java.util.HashMap;
import java.util.Map;

public class MappingTypeLoader implements TypeLoader {
    private final Map<String, Class<?>> classes = new HashMap<>();

    public void bind(String typeName, Class<?> cls) {
        classes.put(typeName, cls);
    }

    /** The class bound to the name, else the class of that name. */
    @Override
    public Class<?> load(ClassDescriptor cd, ExceptionHandler handler) throws ClassNotFoundException {
        Class<?> cls = classes.get(cd.getName());
        return cls != null ? cls : Class.forName(cd.getName(), false, MappingTypeLoader.class.getClassLoader());
    }
}
