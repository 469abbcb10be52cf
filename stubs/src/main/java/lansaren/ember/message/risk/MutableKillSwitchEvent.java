// Stand-in for the execution server's risk messages: a kill switch event.
package lansaren.ember.message.risk;

import lansaren.ember.message.trade.MessageText;

public class MutableKillSwitchEvent implements KillSwitchEvent {
    private String projectionPath;
    private KillSwitchAction action;

    @Override
    public CharSequence getProjectionPath() {
        return projectionPath;
    }

    @Override
    public boolean hasProjectionPath() {
        return projectionPath != null;
    }

    public void setProjectionPath(CharSequence projectionPath) {
        this.projectionPath = projectionPath == null ? null : projectionPath.toString();
    }

    @Override
    public KillSwitchAction getAction() {
        return action;
    }

    public void setAction(KillSwitchAction action) {
        this.action = action;
    }

    @Override
    public String toString() {
        StringBuilder sb = MessageText.begin(this);
        MessageText.text(sb, "projectionPath", projectionPath);
        MessageText.text(sb, "action", action);
        return sb.append('}').toString();
    }
}
