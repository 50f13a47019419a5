/*
 * interface that experiment classes implement; baseline is the variation that runs by default
 */
package com.apptimize;

public interface ApptimizeTest {
    void baseline();
}
