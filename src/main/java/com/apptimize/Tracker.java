/*
 * reports error codes as warnings logged under the tag Tracker
 */
package com.apptimize;

public class Tracker {
    private static final String TAG = Tracker.class.getSimpleName();

    public void report(ErrorCode code) {
        Logger.warn(TAG, code.name());
    }
}
