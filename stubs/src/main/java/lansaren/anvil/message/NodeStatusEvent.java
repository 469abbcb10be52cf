// Stand-in for the maker's cluster service messages: a node status change (leader or not).
package lansaren.anvil.message;

public interface NodeStatusEvent {

    NodeStatus getNodeStatus();
}
