/*
 * bundles the configuration with the Tracker used for diagnostics and hands both back; also
 * carries a global enabled flag
 */
package com.apptimize;

public class SdkContext {
    public static boolean enabled;

    private final Config config;
    private final Tracker diagnostics;

    public SdkContext(Config config, Tracker diagnostics) {
        this.config = config;
        this.diagnostics = diagnostics;
    }

    public Config getConfig() {
        return config;
    }

    public Tracker getDiagnostics() {
        return diagnostics;
    }
}
