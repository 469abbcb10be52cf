// Stand-in for the tick database's schema annotations: the data types of fields.
package lansaren.timebase.api;

public enum SchemaDataType {
    FLOAT, VARCHAR
}
