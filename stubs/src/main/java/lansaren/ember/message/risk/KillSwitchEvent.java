// Stand-in for the execution server's risk messages: a kill switch event.
package lansaren.ember.message.risk;

public interface KillSwitchEvent {

    CharSequence getProjectionPath();

    boolean hasProjectionPath();

    KillSwitchAction getAction();
}
