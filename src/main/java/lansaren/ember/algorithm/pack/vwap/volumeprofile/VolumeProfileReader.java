/*
 * Loads every VolumeProfileMessage from a named stream into a VolumeProfileManager, reading from
 * time zero in one pass and skipping other message types. The input channel comes from the
 * algorithm's context and is always closed. Any failure is logged and rethrown unchecked, so the
 * finished message appears only after a full read.
 */
package lansaren.ember.algorithm.pack.vwap.volumeprofile;

import lansaren.anvil.util.LangUtil;
import lansaren.data.stream.MessageSource;
import lansaren.ember.algorithm.pack.vwap.VWAPAlgorithm;
import lansaren.ember.algorithm.pack.vwap.data.VolumeProfileMessage;
import lansaren.gflog.Log;
import lansaren.qsrv.hf.pub.InstrumentMessage;
import lansaren.qsrv.hf.tickdb.pub.SelectionOptions;

public class VolumeProfileReader {

    public static void read(VolumeProfileManager volumeProfileManager, String volumeProfileStream, VWAPAlgorithm vwapAlgorithm) {
        final Log logger = vwapAlgorithm.getLogger();
        if (logger.isInfoEnabled()) {
            logger.info().append("Loading Volume Profiles starts").commit();
        }

        MessageSource messageSource = null;

        try {
            messageSource = vwapAlgorithm.getContext().createInputChannel(volumeProfileStream, 0L, new SelectionOptions(false, false));

            while (messageSource.next()) {
                final InstrumentMessage instrumentMessage = (InstrumentMessage) messageSource.getMessage();
                if (instrumentMessage instanceof VolumeProfileMessage) {
                    // Each profile replaces any earlier one for the same symbol and start minute,
                    // so later messages in the stream win.
                    volumeProfileManager.process(new VolumeProfile((VolumeProfileMessage) instrumentMessage));
                }
            }
        } catch (Exception e) {
            if (logger.isErrorEnabled()) {
                logger.error().append("Error loading Volume Profiles: ").append(e.getMessage()).commit();
            }

            if (logger.isInfoEnabled()) {
                logger.info().append("Error loading Volume Profiles: ").append(e.getMessage()).commit();
            }

            // Rethrowing aborts loading and leaves the manager with whatever profiles were
            // processed before the failure.
            throw LangUtil.rethrowUnchecked(e);
        } finally {
            if (messageSource != null) {
                messageSource.close();
            }
        }

        if (logger.isInfoEnabled()) {
            logger.info("Loading Volume Profiles finished. ");
        }
    }
}
