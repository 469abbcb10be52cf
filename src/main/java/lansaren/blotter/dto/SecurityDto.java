/*
 * Holds one security's symbol plus two lists of long identifiers for exchanges and destinations,
 * mapped to JSON keys through Jackson annotations on the accessors. Copying is field by field:
 * clone builds an empty instance and fills it through copyTo, and copyFrom runs the same copy from
 * the source's side, so every copy path ends in copyTo(SecurityDto). Equality, hashing and
 * toString each walk the two lists element by element. Equality and copying keep a null list
 * distinct from an empty one, while hashCode and toString treat the two alike.
 */
package lansaren.blotter.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import lansaren.util.collections.generated.LongArrayList;

public class SecurityDto implements Cloneable {
    private String _Symbol = null;
    /**
     * Starts as an empty list rather than null, so a fresh instance can be filled through the
     * getter right away; a setter may still replace it with null.
     */
    private LongArrayList _AvailableExchanges = new LongArrayList();
    private LongArrayList _AvailableDestinations = new LongArrayList();

    @JsonProperty("symbol")
    
    public String getSymbol() {
        return _Symbol;
    }

    @JsonProperty("symbol")
    public void setSymbol(String value) {
        _Symbol = value;
    }

    @JsonProperty("available_exchanges")
    
    public LongArrayList getAvailableExchanges() {
        return _AvailableExchanges;
    }

    @JsonProperty("available_exchanges")
    public void setAvailableExchanges(LongArrayList value) {
        _AvailableExchanges = value;
    }

    @JsonProperty("available_destinations")
    
    public LongArrayList getAvailableDestinations() {
        return _AvailableDestinations;
    }

    @JsonProperty("available_destinations")
    public void setAvailableDestinations(LongArrayList value) {
        _AvailableDestinations = value;
    }

    /**
     * Runs the copy from the source's side, so the source's copyTo decides what is copied into
     * this instance.
     */
    public void copyFrom(Object that) {
        if (that == null)
            throw new IllegalArgumentException("that == null");
        if (!(that instanceof SecurityDto))
            throw new IllegalArgumentException("that is not instance of SecurityDto");
        ((SecurityDto) that).copyTo(this);
    }

    public void copyTo(Object that) {
        if (that == null)
            throw new IllegalArgumentException("that == null");
        if (!(that instanceof SecurityDto))
            throw new IllegalArgumentException("that is not instance of SecurityDto");
        copyTo((SecurityDto) that);
    }

    /**
     * Deep copy: the symbol reference is shared, while each list is refilled element by element
     * into the target's own list, which is created only if the target's is null. A null list in
     * the source makes the target's list null.
     */
    public void copyTo(SecurityDto that) {
        if (that == null)
            throw new IllegalArgumentException("that == null");
        // Copying onto itself is skipped because the clear step below would empty the very list
        // being read.
        if (this == that)
            return;

        that._Symbol = this._Symbol;

        if (this._AvailableExchanges == null) {
            that._AvailableExchanges = null;
        } else {
            if (that._AvailableExchanges == null) {
                that._AvailableExchanges = new LongArrayList();
            }

            // Clearing before appending stops leftover elements of a longer target list from
            // surviving the copy.
            that._AvailableExchanges.clear();

            for (int i = 0; i < this._AvailableExchanges.size(); i++) {
                that._AvailableExchanges.add(this._AvailableExchanges.get(i));
            }
        }

        if (this._AvailableDestinations == null) {
            that._AvailableDestinations = null;
        } else {
            if (that._AvailableDestinations == null) {
                that._AvailableDestinations = new LongArrayList();
            }

            that._AvailableDestinations.clear();

            for (int i = 0; i < this._AvailableDestinations.size(); i++) {
                that._AvailableDestinations.add(this._AvailableDestinations.get(i));
            }
        }
    }

    public SecurityDto clone() {
        SecurityDto ret = new SecurityDto();
        copyTo(ret);
        return ret;
    }

    /**
     * XORs the symbol hash, each list's size and every element folded from 64 to 32 bits: for
     * element 0x100000002, item ^ (item >>> 32) is 0x100000003 and the int cast keeps 3. Because
     * XOR ignores order, lists [1, 2] and [2, 1] hash alike even though equals tells them apart.
     */
    public int hashCode() {
        int hash = 0;
        if (_Symbol != null) {
            hash = hash ^ _Symbol.hashCode();
        }
        if (_AvailableExchanges != null) {
            hash = hash ^ _AvailableExchanges.size();
            for (int i = 0; i < _AvailableExchanges.size(); i++) {
                long item = _AvailableExchanges.get(i);
                hash ^= (int) (item ^ (item >>> 32));
            }
        }
        if (_AvailableDestinations != null) {
            hash = hash ^ _AvailableDestinations.size();
            for (int i = 0; i < _AvailableDestinations.size(); i++) {
                long item = _AvailableDestinations.get(i);
                hash ^= (int) (item ^ (item >>> 32));
            }
        }

        return hash;
    }

    public boolean equals(Object that) {
        if (that == null) return false;
        if (this == that) return true;
        // Requires the exact class, so an instance of a subclass is never equal to a SecurityDto.
        if (that.getClass() != SecurityDto.class) return false;
        return fieldsEqual((SecurityDto) that);
    }

    protected boolean fieldsEqual(SecurityDto that) {
        if (!java.util.Objects.equals(_Symbol, that._Symbol)) {
            return false;
        }
        // A null list matches only a null list, so null and an empty list count as different here.
        if ((_AvailableExchanges == null) != (that._AvailableExchanges == null)) {
            return false;
        }
        if (_AvailableExchanges != null) {
            if (_AvailableExchanges.size() != that._AvailableExchanges.size()) {
                return false;
            }
            for (int i = 0; i < _AvailableExchanges.size(); i++) {
                if (_AvailableExchanges.getLong(i) != that._AvailableExchanges.getLong(i)) {
                    return false;
                }
            }
        }
        if ((_AvailableDestinations == null) != (that._AvailableDestinations == null)) {
            return false;
        }
        if (_AvailableDestinations != null) {
            if (_AvailableDestinations.size() != that._AvailableDestinations.size()) {
                return false;
            }
            for (int i = 0; i < _AvailableDestinations.size(); i++) {
                if (_AvailableDestinations.getLong(i) != that._AvailableDestinations.getLong(i)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Null or empty lists are left out; symbol AB with exchanges 1 and 2 prints { Symbol = "AB"
     * AvailableExchanges = [ 1 2 ] }.
     */
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("{");
        if (_Symbol != null) {
            builder.append(" Symbol = ");
            builder.append("\"");
            builder.append(_Symbol);
            builder.append("\"");
        }
        if (_AvailableExchanges != null && _AvailableExchanges.size() > 0) {
            builder.append(" AvailableExchanges = ");
            builder.append("[");
            for (int i = 0; i < _AvailableExchanges.size(); i++) {
                long item = _AvailableExchanges.get(i);
                builder.append(" ");
                builder.append(item);
            }
            builder.append(" ]");
        }
        if (_AvailableDestinations != null && _AvailableDestinations.size() > 0) {
            builder.append(" AvailableDestinations = ");
            builder.append("[");
            for (int i = 0; i < _AvailableDestinations.size(); i++) {
                long item = _AvailableDestinations.get(i);
                builder.append(" ");
                builder.append(item);
            }
            builder.append(" ]");
        }
        builder.append(" }");
        return builder.toString();
    }

    /**
     * Returns to the field values of a new instance but keeps the existing list objects, emptying
     * them instead of allocating new ones.
     */
    public void clear() {
        _Symbol = null;
        _AvailableExchanges.clear();
        _AvailableDestinations.clear();
    }
}
