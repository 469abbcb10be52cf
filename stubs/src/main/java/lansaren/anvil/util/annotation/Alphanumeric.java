// Stand-in for the maker's utility library: marks a long that holds an AlphanumericCodec-encoded text.
package lansaren.anvil.util.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Alphanumeric {
}
