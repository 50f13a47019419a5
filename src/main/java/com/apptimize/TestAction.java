/*
 * a stored value that names the variation method to run for an experiment; because it is an
 * ApptimizeTestInfo, getExperimentInfos returns it
 */
package com.apptimize;

public class TestAction extends StoredValue implements ApptimizeTestInfo {
    private final String experimentName;
    private final String methodName;

    public TestAction(String experimentName, String methodName, boolean usesDefault, String type, Object value) {
        super(type, value, usesDefault);
        this.experimentName = experimentName;
        this.methodName = methodName;
    }

    public String getMethodName() {
        return methodName;
    }
}
