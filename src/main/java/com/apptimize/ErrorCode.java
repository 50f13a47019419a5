/*
 * error codes that Tracker reports by logging each one's name
 */
package com.apptimize;

public enum ErrorCode {
    VARIABLE_MISMATCH
}
