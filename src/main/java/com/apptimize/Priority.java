/*
 * dispatch priorities; NORMAL is the only one
 */
package com.apptimize;

public enum Priority {
    NORMAL
}
