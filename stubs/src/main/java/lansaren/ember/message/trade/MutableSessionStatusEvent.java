// Stand-in for the execution server's trade message API: a venue session status event.
package lansaren.ember.message.trade;

public class MutableSessionStatusEvent implements SessionStatusEvent {
    private long sourceId = Long.MIN_VALUE;
    private SessionStatus status;
    private long timestamp = Long.MIN_VALUE;

    @Override
    public long getSourceId() {
        return sourceId;
    }

    public void setSourceId(long sourceId) {
        this.sourceId = sourceId;
    }

    @Override
    public SessionStatus getStatus() {
        return status;
    }

    public void setStatus(SessionStatus status) {
        this.status = status;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void copyFrom(SessionStatusEvent source) {
        this.sourceId = source.getSourceId();
        this.status = source.getStatus();
        this.timestamp = source.getTimestamp();
    }

    @Override
    public String toString() {
        StringBuilder sb = MessageText.begin(this);
        MessageText.alphanumeric(sb, "sourceId", sourceId);
        MessageText.text(sb, "status", status);
        MessageText.time(sb, "timestamp", timestamp);
        return sb.append('}').toString();
    }
}
