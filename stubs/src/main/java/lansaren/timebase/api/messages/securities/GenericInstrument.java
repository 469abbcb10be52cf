// Stand-in for the tick database's security metadata model: the base of instrument descriptions.
package lansaren.timebase.api.messages.securities;

import lansaren.qsrv.hf.pub.InstrumentMessage;

public class GenericInstrument extends InstrumentMessage {
}
