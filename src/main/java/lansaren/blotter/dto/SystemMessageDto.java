/*
 * Carries a system message made of a SystemMessageType tag and a list of SecurityDto entries,
 * exposed to Jackson as type and securities. clone and copyFrom both route through
 * copyTo(SystemMessageDto), which deep-copies the list by cloning each entry, so the copy shares
 * no SecurityDto objects with the source. hashCode, equals and toString rely on SecurityDto's own
 * methods for each entry and accept null entries.
 */
package lansaren.blotter.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

public class SystemMessageDto implements Cloneable {
    private SystemMessageType _Type = null;
    /**
     * Starts empty rather than null; getSecurities hands out this same list and setSecurities
     * replaces it without copying.
     */
    private java.util.List<SecurityDto> _Securities = new java.util.ArrayList<SecurityDto>();

    @JsonProperty("type")
    
    public SystemMessageType getType() {
        return _Type;
    }

    @JsonProperty("type")
    public void setType(SystemMessageType value) {
        _Type = value;
    }

    @JsonProperty("securities")
    
    public java.util.List<SecurityDto> getSecurities() {
        return _Securities;
    }

    @JsonProperty("securities")
    public void setSecurities(java.util.List<SecurityDto> value) {
        _Securities = value;
    }

    public void copyFrom(Object that) {
        if (that == null)
            throw new IllegalArgumentException("that == null");
        if (!(that instanceof SystemMessageDto))
            throw new IllegalArgumentException("that is not instance of SystemMessageDto");
        ((SystemMessageDto) that).copyTo(this);
    }

    public void copyTo(Object that) {
        if (that == null)
            throw new IllegalArgumentException("that == null");
        if (!(that instanceof SystemMessageDto))
            throw new IllegalArgumentException("that is not instance of SystemMessageDto");
        copyTo((SystemMessageDto) that);
    }

    public void copyTo(SystemMessageDto that) {
        if (that == null)
            throw new IllegalArgumentException("that == null");
        if (this == that)
            return;

        // The enum constant is shared directly, since each constant exists only once.
        that._Type = this._Type;

        if (this._Securities == null) {
            that._Securities = null;
        } else {
            if (that._Securities == null) {
                that._Securities = new java.util.ArrayList<SecurityDto>();
            }

            that._Securities.clear();

            // Each entry is cloned, and a null entry stays null at the same index so positions
            // line up with the source.
            for (int i = 0; i < this._Securities.size(); i++) {
                if (this._Securities.get(i) == null) {
                    that._Securities.add(null);
                } else {
                    that._Securities.add(this._Securities.get(i).clone());
                }
            }
        }
    }

    public SystemMessageDto clone() {
        SystemMessageDto ret = new SystemMessageDto();
        copyTo(ret);
        return ret;
    }

    public int hashCode() {
        int hash = 0;
        if (_Type != null) {
            // Uses the declared number rather than Enum.hashCode, so the result does not change
            // between JVM runs; SECURITY_RESPONSE contributes 1.
            hash = hash ^ _Type.getNumber();
        }
        if (_Securities != null) {
            // A null entry is counted in the size but adds nothing else; entries combine by XOR,
            // so their order does not change the result.
            hash = hash ^ _Securities.size();
            for (int i = 0; i < _Securities.size(); i++) {
                SecurityDto item = _Securities.get(i);
                if (item != null) {
                    hash = hash ^ item.hashCode();
                }
            }
        }

        return hash;
    }

    public boolean equals(Object that) {
        if (that == null) return false;
        if (this == that) return true;
        // Requires the exact class, so subclasses never compare equal.
        if (that.getClass() != SystemMessageDto.class) return false;
        return fieldsEqual((SystemMessageDto) that);
    }

    protected boolean fieldsEqual(SystemMessageDto that) {
        if (!java.util.Objects.equals(_Type, that._Type)) {
            return false;
        }
        if ((_Securities == null) != (that._Securities == null)) {
            return false;
        }
        if (_Securities != null) {
            if (_Securities.size() != that._Securities.size()) {
                return false;
            }
            for (int i = 0; i < _Securities.size(); i++) {
                // Objects.equals treats two nulls as equal and otherwise calls SecurityDto.equals,
                // so entries compare by content, position by position.
                if (!java.util.Objects.equals(_Securities.get(i), that._Securities.get(i))) {
                    return false;
                }
            }
        }

        return true;
    }

    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("{");
        if (_Type != null) {
            builder.append(" Type = ");
            builder.append(_Type);
        }
        if (_Securities != null && _Securities.size() > 0) {
            builder.append(" Securities = ");
            builder.append("[");
            for (int i = 0; i < _Securities.size(); i++) {
                SecurityDto item = _Securities.get(i);
                builder.append(" ");
                if (item != null) {
                    builder.append(item.toString());
                } else {
                    // A null entry prints as NULL so the output keeps the list's length and
                    // positions.
                    builder.append("NULL");
                }
            }
            builder.append(" ]");
        }
        builder.append(" }");
        return builder.toString();
    }

    /**
     * Keeps the same list object and empties it, so references already handed out by getSecurities
     * see the change.
     */
    public void clear() {
        _Type = null;
        _Securities.clear();
    }
}
