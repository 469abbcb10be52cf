// Stand-in for the execution server's OMS messages: an opaque binary message.
package lansaren.ember.message.trade.oms;

public interface BinaryMessage {
}
