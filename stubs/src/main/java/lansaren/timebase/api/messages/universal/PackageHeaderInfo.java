// Stand-in for the tick database's universal market data format: the read-only view of a package of entries.
package lansaren.timebase.api.messages.universal;

import lansaren.timebase.api.messages.MarketMessageInfo;
import lansaren.util.collections.generated.ObjectList;

public interface PackageHeaderInfo extends MarketMessageInfo {
    ObjectList<BaseEntryInfo> getEntries();

    boolean hasEntries();

    PackageType getPackageType();
}
