/*
 * a typed variable holding its store name, type name, default value and an expected key that may
 * be null; VariableAccessor reads its fields
 */
package com.apptimize;

public class ApptimizeVar<T> {
    final String name;
    final String type;
    final T defaultValue;
    final String key;

    public ApptimizeVar(String name, String type, T defaultValue, String key) {
        this.name = name;
        this.type = type;
        this.defaultValue = defaultValue;
        this.key = key;
    }
}
