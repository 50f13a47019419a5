/*
 * holds a single global skip flag, false until it is set
 */
package com.apptimize;

public class TraversalFlags {
    public static boolean skip;
}
