// Stand-in for the central security master service: instrument metadata by venue.
package lansaren.securitymaster;

import lansaren.timebase.api.messages.securities.GenericInstrument;

import java.util.Collection;

public interface InstrumentMetadataProvider {
    /** The venue's instruments among the symbols, or null when the master knows no such venue. */
    Collection<GenericInstrument> getInstruments(String venue, String[] symbols);
}
