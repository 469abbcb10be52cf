// Stand-in for the tick database's schema annotations: names and titles a message class or field.
package lansaren.timebase.api;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface SchemaElement {
    String name() default "";

    String title() default "";

    String description() default "";
}
