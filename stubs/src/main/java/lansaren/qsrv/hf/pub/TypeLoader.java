// Stand-in for the tick database's message API: picks the Java class of a stored type.
package lansaren.qsrv.hf.pub;

import lansaren.qsrv.hf.pub.md.ClassDescriptor;
import lansaren.util.lang.ExceptionHandler;

public interface TypeLoader {
    Class<?> load(ClassDescriptor cd, ExceptionHandler handler) throws ClassNotFoundException;
}
