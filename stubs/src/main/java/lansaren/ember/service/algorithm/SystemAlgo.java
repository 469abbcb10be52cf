// Stand-in for the execution server's algorithm API: marks a factory whose algorithm serves the system, not orders.
package lansaren.ember.service.algorithm;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SystemAlgo {
}
