// Stand-in for the maker's utility library: marks a setting that must be set.
package lansaren.anvil.util.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Required {
}
