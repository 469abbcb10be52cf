/*
 * Record carrying buy and sell quantities for one intraday interval, given by start and end times
 * counted from midnight; NaN quantities and -1 times mark values that were never set. copyFrom,
 * toString and createInstance each extend the base message behaviour with these four fields.
 */
package lansaren.ember.algorithm.pack.vwap.data;

import lansaren.qsrv.hf.pub.InstrumentMessage;
import lansaren.qsrv.hf.pub.RecordInfo;
import lansaren.timebase.api.SchemaElement;

/**
 * Message containing data about intraday volume profile.
 */
@SchemaElement(name = "lansaren.ember.algorithm.pack.vwap.data.VolumeProfileMessage")
public class VolumeProfileMessage extends InstrumentMessage {

    /** Buy quantity.*/
    public double    BuyQuantity = Double.NaN;
    /** Sell quantity.*/
    public double    SellQuantity = Double.NaN;
    /** Start time (midnight-based)*/
    public int       StartTime = -1;
    /** End time (midnight-based)*/
    public int       EndTime = -1;

    @Override
    public InstrumentMessage copyFrom(RecordInfo source) {
        super.copyFrom(source);
        // Base fields are always copied, but the four volume fields are taken only from another
        // VolumeProfileMessage and otherwise keep their current values.
        if (source instanceof VolumeProfileMessage) {
            final VolumeProfileMessage obj = (VolumeProfileMessage) source;
            BuyQuantity = obj.BuyQuantity;
            SellQuantity = obj.SellQuantity;
            StartTime = obj.StartTime;
            EndTime = obj.EndTime;
        }
        return this;
    }

    @Override
    public String toString() {
        return super.toString()
                + ", BuyQuantity: " + BuyQuantity
                + ", SellQuantity: " + SellQuantity
                + ", StartTime: " + StartTime
                + ", EndTime: " + EndTime;
    }

    @Override
    protected InstrumentMessage createInstance() {
        return new VolumeProfileMessage();
    }
}
