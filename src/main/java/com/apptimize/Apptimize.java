/*
 * listener callbacks; one fires for each experiment key marked as run, the other after each update
 * of the values
 */
package com.apptimize;

public class Apptimize {
    public interface OnExperimentRunListener {
        void onExperimentRun(String key);
    }

    public interface OnExperimentsProcessedListener {
        void onExperimentsProcessed();
    }
}
