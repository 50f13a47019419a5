/*
 * marker type; stored values that implement it count as experiment infos
 */
package com.apptimize;

public interface ApptimizeTestInfo {
}
