// Stand-in for the maker's order book library (quoteflow): the package class a type loader reads PackageHeader messages as.
package lansaren.quoteflow.utils;

import lansaren.timebase.api.messages.universal.PackageHeader;

public class ExtendedPackageHeader extends PackageHeader {
}
