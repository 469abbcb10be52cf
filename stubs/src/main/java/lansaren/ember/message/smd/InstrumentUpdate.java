// Stand-in for the execution server's security metadata messages: an instrument (base of the per-type updates).
package lansaren.ember.message.smd;

import com.epam.deltix.dfp.Decimal;
import lansaren.util.collections.generated.ObjectList;

public interface InstrumentUpdate {

    CharSequence getSymbol();

    InstrumentType getInstrumentType();

    CharSequence getExchange();

    long getCurrency();

    boolean hasCurrency();

    @Decimal long getTick();

    boolean hasTick();

    ObjectList<InstrumentAttribute> getAttributes();

    boolean hasAttributes();
}
