/*
 * a stored value that also carries a key, which the SDK checks against a variable's expected key
 */
package com.apptimize;

public class KeyedValue extends StoredValue {
    private final String key;

    public KeyedValue(String type, Object value, boolean usesDefault, String key) {
        super(type, value, usesDefault);
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
