// Stand-in for the maker's cluster service messages: node status.
package lansaren.anvil.message;

public enum NodeStatus {
    BOOTSTRAP, LEADER, FOLLOWER
}
