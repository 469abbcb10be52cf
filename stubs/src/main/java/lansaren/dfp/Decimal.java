// Stand-in for the maker's decimal library (lansaren name): marks a long that holds a Decimal64 value.
package lansaren.dfp;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target({ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD, ElementType.LOCAL_VARIABLE, ElementType.TYPE_USE})
public @interface Decimal {
}
