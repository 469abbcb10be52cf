// Stand-in for the tick database client: the settings of a topic (a channel that keeps no messages itself).
package lansaren.qsrv.hf.tickdb.pub.topic.settings;

public class TopicSettings {
    private String copyToStream;

    /** The stream that also stores what the topic carries, or null. */
    public String getCopyToStream() {
        return copyToStream;
    }

    public void setCopyToStream(String stream) {
        this.copyToStream = stream;
    }

    /** A network transport; the stand-in's topics stay in this process, so the address has no use here. */
    public void setSinglePublisherUdpMode(String address) {
    }
}
