// Stand-in for the execution server's trade message API: kind of cancel (the project names no constant).
package lansaren.ember.message.trade;

public enum CancelType {
}
