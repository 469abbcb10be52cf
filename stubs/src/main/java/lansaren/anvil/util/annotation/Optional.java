// Stand-in for the maker's utility library: marks a setting that may be left unset.
package lansaren.anvil.util.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Optional {
}
