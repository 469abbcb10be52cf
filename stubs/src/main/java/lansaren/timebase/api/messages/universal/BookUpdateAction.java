// Stand-in for the tick database's universal market data format: what an L2 update does to its level.
package lansaren.timebase.api.messages.universal;

public enum BookUpdateAction {
    UPDATE, DELETE
}
