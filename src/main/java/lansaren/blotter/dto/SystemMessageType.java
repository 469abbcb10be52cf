/*
 * Enumerates the two system message kinds, each carrying a fixed int and a JSON name for Jackson.
 * valueOf(int) maps a number back to its constant or returns null, and strictValueOf turns that
 * null into an IllegalArgumentException.
 */
package lansaren.blotter.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum SystemMessageType {
    @JsonProperty("security_request")
    SECURITY_REQUEST(0),
    @JsonProperty("security_response")
    SECURITY_RESPONSE(1);

    private final int value;

    SystemMessageType(int value) {
        this.value = value;
    }

    public int getNumber() {
        return value;
    }

    public static SystemMessageType strictValueOf(int value) {
        SystemMessageType typedValue = valueOf(value);

        if (typedValue == null)
            throw new IllegalArgumentException("Enumeration 'SystemMessageType' does not have value corresponding to '" + value + "'.");

        return typedValue;
    }

    /**
     * Overloads the built-in valueOf(String); any number other than 0 or 1, such as 2 or -1, gives
     * null.
     */
    public static SystemMessageType valueOf(int value) {
        switch (value) {
            case 0:
                return SECURITY_REQUEST;
            case 1:
                return SECURITY_RESPONSE;
            default:
                return null;
        }

    }
}
