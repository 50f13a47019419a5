/*
 * one downloaded value holding its type name, the value itself, and whether the variable's default
 * should be used instead; it does not change once built
 */
package com.apptimize;

public class StoredValue {
    private final String type;
    private final Object value;
    private final boolean usesDefault;

    public StoredValue(String type, Object value, boolean usesDefault) {
        this.type = type;
        this.value = value;
        this.usesDefault = usesDefault;
    }

    public String getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }

    public boolean usesDefault() {
        return usesDefault;
    }
}
