// Stand-in for the execution server's tick database utilities: loads the class a stored type names, ignoring its parents.
package lansaren.ember.timebase.util;

import lansaren.qsrv.hf.pub.TypeLoader;
import lansaren.qsrv.hf.pub.md.ClassDescriptor;
import lansaren.util.lang.ExceptionHandler;

public class ParentIgnoringTypeLoader implements TypeLoader {
    public static final ParentIgnoringTypeLoader INSTANCE = new ParentIgnoringTypeLoader();

    @Override
    public Class<?> load(ClassDescriptor cd, ExceptionHandler handler) throws ClassNotFoundException {
        return Class.forName(cd.getName(), false, ParentIgnoringTypeLoader.class.getClassLoader());
    }
}
