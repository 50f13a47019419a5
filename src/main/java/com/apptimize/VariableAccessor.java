/*
 * package-private reads of ApptimizeVar fields; the store key is the variable's name, which is
 * separate from its expected key
 */
package com.apptimize;

class VariableAccessor {
    static Object getDefaultValue(ApptimizeVar<?> var) {
        return var.defaultValue;
    }

    static String getStoreKey(ApptimizeVar<?> var) {
        return var.name;
    }

    static String getType(ApptimizeVar<?> var) {
        return var.type;
    }

    static String getExpectedKey(ApptimizeVar<?> var) {
        return var.key;
    }
}
