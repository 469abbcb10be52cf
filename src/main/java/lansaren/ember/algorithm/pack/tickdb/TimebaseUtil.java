/*
 * Gets a TimeBase stream by key and creates it when absent. Each message class is introspected
 * into a record class descriptor, and the descriptors make the new stream polymorphic. The stream
 * is created as durable, with the given distribution factor.
 */
package lansaren.ember.algorithm.pack.tickdb;

import lansaren.qsrv.hf.pub.md.Introspector;
import lansaren.qsrv.hf.pub.md.RecordClassDescriptor;
import lansaren.qsrv.hf.tickdb.pub.DXTickDB;
import lansaren.qsrv.hf.tickdb.pub.StreamOptions;
import lansaren.qsrv.hf.tickdb.pub.StreamScope;
import lansaren.qsrv.hf.tickdb.pub.TickStream;
import lansaren.qsrv.hf.tickdb.pub.WritableTickDB;

public class TimebaseUtil {

    /**
     * A missing stream is created as durable, holding the given message classes (polymorphic when
     * there are several). This needs the TimeBase to be a DXTickDB.
     */
    public static TickStream getOrCreateStream(WritableTickDB timebase, String streamKey, int distributionFactor, Class<?>... messageTypes) {
        TickStream stream = timebase.getStream(streamKey);
        // An existing stream is returned as it is, without comparing its types to messageTypes.
        if (stream == null) {
            StreamOptions options = new StreamOptions(StreamScope.DURABLE, streamKey, "Auto-created by TimebaseUtil", distributionFactor);
            RecordClassDescriptor[] descriptors = new RecordClassDescriptor[messageTypes.length];
            for (int i = 0; i < messageTypes.length; i++)
                descriptors[i] = introspect(messageTypes[i]);
            options.setPolymorphic(descriptors);
            stream = ((DXTickDB) timebase).createStream(streamKey, options);
        }
        return stream;
    }

    private static RecordClassDescriptor introspect(Class<?> messageClass) {
        try {
            return Introspector.createEmptyMessageIntrospector().introspectRecordClass("<TimebaseUtil introspector>", messageClass);
        } catch (Introspector.IntrospectionException e) {
            // An introspection failure is rethrown unchecked, before any stream is created.
            throw new RuntimeException(e);
        }
    }
}
