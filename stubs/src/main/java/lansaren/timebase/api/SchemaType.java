// Stand-in for the tick database's schema annotations: how a field is encoded.
package lansaren.timebase.api;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface SchemaType {
    String encoding();

    SchemaDataType dataType();
}
