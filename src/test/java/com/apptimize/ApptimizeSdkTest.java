/*
 * Robolectric tests for ApptimizeSdk over a real ExperimentStore and Tracker. each test builds a
 * fresh SDK whose run listener records every key marked used. the tests drive it through
 * store.process and the SDK's calls, checking variation choice, variable fallback with mismatch
 * reports in the log, tracking order, profiles, listeners, property parsing, queue clearing and
 * the objects handed back
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ApptimizeSdkTest {
    /**
     * variation methods the SDK picks by name; each records its own name so a test can see which
     * one ran
     */
    public static class Variations implements ApptimizeTest {
        final List<String> ran = new ArrayList<>();

        public void baseline() {
            ran.add("baseline");
        }

        public void variationA() {
            ran.add("variationA");
        }

        /**
         * throws, so runTest has an unchecked exception to hand back instead of propagating it
         */
        public void fails() {
            throw new IllegalStateException("boom");
        }

        /**
         * declares a checked exception; the tests expect this method to be passed over in favour
         * of baseline
         */
        public void declaresChecked() throws Exception {
            ran.add("declaresChecked");
        }
    }

    private final ExperimentStore store = new ExperimentStore();
    private final Tracker tracker = new Tracker();
    private final Config config = new Config();
    private final JobQueue uploadQueue = new JobQueue();
    private final JobQueue syncQueue = new JobQueue();
    private final ApptimizeOptions options = new ApptimizeOptions();
    private final List<String> used = new ArrayList<>();
    private Context context;
    private ApptimizeSdk sdk;
    private Variations test;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        sdk = new ApptimizeSdk(store, tracker, new SdkContext(config, tracker), context, "key",
                uploadQueue, syncQueue, options);
        // records each key the SDK marks used, for the used assertions
        sdk.addExperimentRunListener(new Apptimize.OnExperimentRunListener() {
            public void onExperimentRun(String key) {
                used.add(key);
            }
        });
        test = new Variations();
    }

    private void store(String key, StoredValue value) {
        // replaces all stored values with this single entry, so each call starts from a one-key
        // store
        store.process(Collections.singletonMap(key, value));
    }

    private String run(String method) {
        // stores an action naming the given method, runs the experiment, and returns the thrown
        // exception's message or the list of methods that ran
        store("exp", new TestAction("exp", method, false, null, null));
        test.ran.clear();
        RuntimeException thrown = sdk.runTest("exp", test);
        return thrown != null ? thrown.getMessage() : test.ran.toString();
    }

    @Test
    public void runTestRunsTheStoredVariation() {
        assertEquals("[variationA]", run("variationA"));
        assertEquals(Arrays.asList("exp"), used);
    }

    @Test
    public void runTestFallsBackToTheBaseline() {
        // nothing is stored yet, so baseline runs and nothing is returned
        assertNull(sdk.runTest("exp", test));
        assertEquals(Arrays.asList("baseline"), test.ran);
        // an unknown method name and a method declaring a checked exception both fall back to
        // baseline; a throwing variation is returned rather than rethrown, giving "boom"
        assertEquals("[baseline]", run("missing"));
        assertEquals("[baseline]", run("declaresChecked"));
        assertEquals("boom", run("fails"));
    }

    @Test
    public void runTestWithArgsMarksTheExperimentUsed() {
        // the experiment key and the method are passed in directly, so nothing has to be stored
        // first
        assertNull(sdk.runTestWithArgs(test, "other", "variationA"));
        assertEquals(Arrays.asList("variationA"), test.ran);
        assertEquals(Arrays.asList("other"), used);
    }

    @Test
    public void getVariableReadsTheStoredValue() {
        store("color", new KeyedValue("string", "red", false, "k"));
        // type and key both match, so the stored value wins and the key is marked used
        assertEquals("red", sdk.getVariable(new ApptimizeVar<>("color", "string", "blue", "k")));
        assertEquals(Arrays.asList("color"), used);
    }

    @Test
    public void getVariableFallsBackToTheDefault() {
        ApptimizeVar<String> plain = new ApptimizeVar<>("color", "string", "blue", null);
        ApptimizeVar<String> keyed = new ApptimizeVar<>("color", "string", "blue", "k");
        assertEquals("blue", sdk.getVariable(plain));
        // a matching type flagged usesDefault still yields the default; across these two reads the
        // key is marked used once and nothing is logged
        store("color", new StoredValue("string", "red", true));
        assertEquals("blue", sdk.getVariable(plain));
        assertEquals(Arrays.asList("color"), used);
        assertTrue(ShadowLog.getLogsForTag("Tracker").isEmpty());

        // three mismatches follow: wrong type, wrong key, and no key where one is expected; each
        // returns the default, marks nothing used and logs one report
        store("color", new StoredValue("int", 1, false));
        assertEquals("blue", sdk.getVariable(plain));
        store("color", new KeyedValue("string", "red", false, "other"));
        assertEquals("blue", sdk.getVariable(keyed));
        store("color", new StoredValue("string", "red", false));
        assertEquals("blue", sdk.getVariable(keyed));
        assertEquals(Arrays.asList("color"), used);
        // Tracker logs under its simple class name, which is why this tag finds the reports
        List<ShadowLog.LogItem> reports = ShadowLog.getLogsForTag("Tracker");
        assertEquals(3, reports.size());
        for (ShadowLog.LogItem report : reports) {
            assertEquals("VARIABLE_MISMATCH", report.msg);
        }
    }

    @Test
    public void trackingLeavesTimedEntriesInOrder() {
        Payload payload = new Payload();
        // there are five calls, but setUserId adds no timed entry, so four entries are expected
        sdk.setAttribute("plan", "gold");
        // the int 30 is expected back as the Double 30.0
        sdk.setNumericAttribute("age", 30);
        sdk.trackMetric("exp", 2.5);
        // the event entry merges the given attributes with the event name mapped to the payload
        sdk.trackEvent("click", payload, Collections.<String, Object>singletonMap("screen", "home"));
        sdk.setUserId("user-1");

        Map<String, Object> event = new HashMap<>();
        event.put("screen", "home");
        event.put("click", payload);
        // strictly increasing time keys keep the entries in call order, even within one
        // millisecond
        assertEquals(Arrays.asList(Collections.singletonMap("plan", "gold"), Collections.singletonMap("age", 30.0),
                Collections.singletonMap("exp", 2.5), event), new ArrayList<>(sdk.getTimedData().values()));
        // userId is package-visible, so the test reads it from the store directly
        assertEquals("user-1", store.userId);
    }

    @Test
    public void profilesKeepTheirAttributes() {
        Profile profile = new Profile();
        sdk.setProfileAttribute(profile, "a", 1);
        sdk.setProfileAttributes(profile, Collections.<String, Object>singletonMap("b", 2));
        Map<String, Object> expected = new HashMap<>();
        expected.put("a", 1);
        expected.put("b", 2);
        assertEquals(expected, sdk.getProfileAttributes(profile));
        // a new Profile is a different key under identity equality, so it has no attributes
        assertTrue(sdk.getProfileAttributes(new Profile()).isEmpty());
        sdk.removeProfile(profile);
        assertTrue(sdk.getProfileAttributes(profile).isEmpty());
    }

    @Test
    public void experimentInfosAndDeviceId() {
        TestAction action = new TestAction("exp", "variationA", false, null, null);
        Map<String, StoredValue> values = new HashMap<>();
        values.put("exp", action);
        values.put("color", new StoredValue("string", "red", false));
        store.process(values);
        // only the TestAction counts as experiment info; the plain color value is left out
        assertEquals(Collections.singletonMap("exp", action), sdk.getExperimentInfos());
        assertEquals(sdk.getDeviceId(), sdk.getDeviceId());
        // the ID is stable for one store and differs between stores
        assertNotEquals(sdk.getDeviceId(), new ExperimentStore().getDeviceId());
    }

    @Test
    public void processedListenersHearEachProcessUntilRemoved() {
        final int[] calls = {0};
        Apptimize.OnExperimentsProcessedListener listener = new Apptimize.OnExperimentsProcessedListener() {
            public void onExperimentsProcessed() {
                calls[0]++;
            }
        };
        sdk.addProcessedListener(listener);
        store.process(new HashMap<String, StoredValue>());
        // only the first process call is heard; the one after removal is not
        sdk.removeProcessedListener(listener);
        store.process(new HashMap<String, StoredValue>());
        assertEquals(1, calls[0]);
    }

    @Test
    public void propertiesAreReadFromTheEmptyName() throws Exception {
        Properties props = new Properties();
        // with nothing set, every reader gives null and the flag gives false
        assertNull(ApptimizeSdk.getKeyProperty(props));
        assertNull(ApptimizeSdk.getEnvironment(props));
        assertNull(ApptimizeSdk.getOptionalValue(props));
        assertNull(ApptimizeSdk.parseLongProperty(props));
        assertNull(ApptimizeSdk.parseBooleanProperty(props));
        assertEquals(false, ApptimizeSdk.getBooleanFlag(props));

        // the surrounding spaces are trimmed, and the same entry serves every reader
        props.setProperty("", " 42 ");
        ApptimizeSdk.validateProperties(props);
        assertEquals("42", ApptimizeSdk.getKeyProperty(props));
        assertEquals("42", ApptimizeSdk.getEnvironment(props));
        assertEquals("42", ApptimizeSdk.getOptionalValue(props));
        assertEquals("42", ApptimizeSdk.getStringProperty(props));
        assertEquals(Long.valueOf(42), ApptimizeSdk.parseLongProperty(props));

        // "true" parses as a boolean, so the long parse now throws ConfigException
        props.setProperty("", "true");
        assertEquals(Boolean.TRUE, ApptimizeSdk.parseBooleanProperty(props));
        assertTrue(ApptimizeSdk.getBooleanFlag(props));
        assertThrows(ConfigException.class, () -> ApptimizeSdk.parseLongProperty(props));
        // an unrecognised property name makes validation fail
        props.setProperty("unknown", "x");
        assertThrows(ConfigException.class, () -> ApptimizeSdk.validateProperties(props));
    }

    @Test
    public void clearQueuesEmptiesBothQueues() {
        Runnable job = new Runnable() {
            public void run() {
            }
        };
        uploadQueue.getQueue().add(job);
        syncQueue.getQueue().add(job);
        // one call empties both the upload queue and the sync queue
        sdk.clearQueues();
        assertTrue(uploadQueue.getQueue().isEmpty());
        assertTrue(syncQueue.getQueue().isEmpty());
    }

    @Test
    public void handsBackWhatItWasBuiltWith() {
        // each getter returns the very object, or the key string, that was given to the
        // constructor
        assertSame(store, sdk.getStore());
        assertSame(tracker, sdk.getTracker());
        assertSame(config, sdk.getConfig());
        assertSame(context, sdk.getContext());
        assertEquals("key", sdk.getAppKey());
        assertSame(options, sdk.getOptions());
    }
}
