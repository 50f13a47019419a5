/*
 * static string helpers; compose joins its non-null parts in order, so ("a", null, "c") gives
 * "ac", and describe wraps a key in double quotes
 */
package com.apptimize;

public class Formatter {
    //joins the parts that are given, in order
    public static String compose(String prefix, String scope, String id) {
        StringBuilder key = new StringBuilder();
        for (String part : new String[] {prefix, scope, id}) {
            if (part != null) {
                key.append(part);
            }
        }
        return key.toString();
    }

    public static String describe(String key) {
        return '"' + key + '"';
    }
}
