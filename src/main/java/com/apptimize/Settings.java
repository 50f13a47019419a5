/*
 * holds a single global strict flag, false until it is set
 */
package com.apptimize;

public class Settings {
    public static boolean strict;
}
