// Stand-in for the execution server's OMS utilities: conversions between the server's and the tick database's types.
package lansaren.ember.service.oms;

import lansaren.ember.message.smd.InstrumentType;

public final class TradingUtils {
    private TradingUtils() {
    }

    /** The tick database's instrument type of the same name; null for null. */
    public static lansaren.qsrv.hf.pub.InstrumentType convert(InstrumentType type) {
        return type == null ? null : lansaren.qsrv.hf.pub.InstrumentType.valueOf(type.name());
    }
}
