// Stand-in for the tick database's market data model: the depth of data a book or feed carries.
package lansaren.timebase.api.messages;

public enum DataModelType {
    LEVEL_ONE, LEVEL_TWO, LEVEL_THREE
}
