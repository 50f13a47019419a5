/*
 * checked exception with a message, thrown when properties fail validation or parsing
 */
package com.apptimize;

public class ConfigException extends Exception {
    public ConfigException(String message) {
        super(message);
    }
}
