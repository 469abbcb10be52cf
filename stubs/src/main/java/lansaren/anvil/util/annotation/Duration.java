// Stand-in for the maker's utility library: marks a length of time in milliseconds.
package lansaren.anvil.util.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Duration {
}
