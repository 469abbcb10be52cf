// Stand-in for the execution server's risk messages: kill switch action.
package lansaren.ember.message.risk;

public enum KillSwitchAction {
    HALT,
    RESUME
}
