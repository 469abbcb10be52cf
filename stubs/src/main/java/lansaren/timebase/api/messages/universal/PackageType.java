// Stand-in for the tick database's universal market data format: the kind of a package.
package lansaren.timebase.api.messages.universal;

public enum PackageType {
    INCREMENTAL_UPDATE, VERTICAL_SNAPSHOT, PERIODICAL_SNAPSHOT
}
