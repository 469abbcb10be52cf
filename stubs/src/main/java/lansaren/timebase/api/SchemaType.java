// Stand-in for the tick database's schema annotations: how a field is encoded.
package lansaren.timebase.api;

public @interface SchemaType {
    String encoding();

    SchemaDataType dataType();
}
