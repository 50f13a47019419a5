/*
 * marker interface for whatever a Visitor visits; it declares nothing
 */
package com.apptimize;

public interface Target {
}
