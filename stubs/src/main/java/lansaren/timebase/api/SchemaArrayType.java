// Stand-in for the tick database's schema annotations: an array field.
package lansaren.timebase.api;

public @interface SchemaArrayType {
    boolean isNullable();

    boolean isElementNullable();

    Class<?>[] elementTypes();
}
