// Stand-in for the tick database's universal market data format: a package of market data entries (L1/L2/L3, trades, resets) for one symbol.
package lansaren.timebase.api.messages.universal;

import lansaren.qsrv.hf.pub.RecordInfo;
import lansaren.timebase.api.messages.MarketMessage;
import lansaren.util.collections.generated.ObjectArrayList;

import java.util.Objects;

/**
 * Holds a package type and an entry list; copyFrom shares any entry that is not a BaseEntry
 * instead of cloning it, equals compares the two lists by their String.valueOf text, and hashCode
 * mixes in only the package type.
 */
public class PackageHeader extends MarketMessage implements PackageHeaderInfo {
    private ObjectArrayList<BaseEntryInfo> entries;
    private PackageType packageType;

    /** The list as set: changes to it show here. */
    @Override
    public ObjectArrayList<BaseEntryInfo> getEntries() {
        return entries;
    }

    public void setEntries(ObjectArrayList<BaseEntryInfo> entries) {
        this.entries = entries;
    }

    @Override
    public boolean hasEntries() {
        return entries != null;
    }

    @Override
    public PackageType getPackageType() {
        return packageType;
    }

    public void setPackageType(PackageType packageType) {
        this.packageType = packageType;
    }

    /** Copies the entries into a new list of entry copies. */
    @Override
    public PackageHeader copyFrom(RecordInfo template) {
        super.copyFrom(template);
        if (template instanceof PackageHeaderInfo t) {
            packageType = t.getPackageType();
            entries = null;
            if (t.hasEntries()) {
                entries = new ObjectArrayList<>(t.getEntries().size());
                for (int i = 0; i < t.getEntries().size(); i++) {
                    BaseEntryInfo entry = t.getEntries().get(i);
                    entries.add(entry instanceof BaseEntry e ? e.clone() : entry);
                }
            }
        }
        return this;
    }

    @Override
    public PackageHeader nullify() {
        super.nullify();
        entries = null;
        packageType = null;
        return this;
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj) && obj instanceof PackageHeader other && packageType == other.packageType
                && Objects.equals(String.valueOf(entries), String.valueOf(other.entries));
    }

    @Override
    public int hashCode() {
        return super.hashCode() * 31 + Objects.hashCode(packageType);
    }

    @Override
    protected void appendFields(StringBuilder str) {
        super.appendFields(str);
        append(str, "packageType", packageType);
        append(str, "entries", entries);
    }
}
