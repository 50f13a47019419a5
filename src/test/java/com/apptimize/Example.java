/*
 * runs one experiment and reads one variable through a fully built SDK, printing the results
 * instead of asserting them
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

//the library's start: builds the SDK from its classes, runs one experiment and reads one variable
@RunWith(RobolectricTestRunner.class)
public class Example {
    public static class Greeting implements ApptimizeTest {
        public void baseline() {
            System.out.println("ran: baseline");
        }

        public void friendly() {
            System.out.println("ran: friendly");
        }
    }

    @Test
    public void run() {
        ExperimentStore store = new ExperimentStore();
        Tracker tracker = new Tracker();
        // the Tracker is shared between the SDK and its context, as in the main tests
        ApptimizeSdk sdk = new ApptimizeSdk(store, tracker, new SdkContext(new Config(), tracker),
                RuntimeEnvironment.getApplication(), "app-key", new JobQueue(), new JobQueue(),
                new ApptimizeOptions());

        Map<String, StoredValue> values = new HashMap<>();
        values.put("greeting", new TestAction("greeting", "friendly", false, null, null));
        values.put("color", new StoredValue("string", "green", false));
        // values must be processed before runTest, or runTest falls back to baseline
        store.process(values);

        // the stored action names friendly, so this is expected to print "ran: friendly"
        sdk.runTest("greeting", new Greeting());
        // prints either the stored green or, on a mismatch, the default gray
        System.out.println("color: " + sdk.getVariable(new ApptimizeVar<>("color", "string", "gray", null)));
    }
}
