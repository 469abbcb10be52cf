// Stand-in for the tick database's universal market data format: where an L3 insert goes among the quotes of its price.
package lansaren.timebase.api.messages.universal;

public enum InsertType {
    ADD_BACK, ADD_FRONT
}
