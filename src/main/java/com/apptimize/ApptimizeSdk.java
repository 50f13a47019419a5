/*
 * Fronts an experiment SDK. An instance forwards user, metric, attribute, profile and listener
 * calls to its ExperimentStore. It runs experiments by reading a cached TestAction from the store
 * and passing it to invokeTest, which calls the variation's no-argument method on an ApptimizeTest
 * by reflection and falls back to baseline() when that method cannot be found or run. getVariable
 * checks a stored value's type and key against the variable before returning it, and otherwise
 * returns the default. Static helpers validate and read configuration Properties against
 * allowedKeys and the two lookup maps, using string constants that decode produces once at class
 * load.
 */
package com.apptimize;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class ApptimizeSdk {
    /**
     * Constants read by index throughout the class. The table holds 66 entries (indices 0 to 65),
     * and every index used below must stay inside that range. All entries are built during class
     * initialization, before the static block below runs.
     */
    private static final String[] strings = {
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars(""))
    };

    /**
     * Simple class name, used as the log tag for every Logger call in this class.
     */
    private static final String TAG = ApptimizeSdk.class.getSimpleName();

    /**
     * Property names that validateProperties accepts; any other key makes it throw.
     */
    static final Set<String> allowedKeys;
    /**
     * Translates a raw property value into the value getKeyProperty returns; a value missing from
     * the map makes lookupMapped throw.
     */
    static final Map<String, String> platformMap;
    /**
     * Same role as platformMap, used by getEnvironment.
     */
    static final Map<String, String> typeMap;
    /**
     * Assigned at the end of the static block; being public and non-final, other code can replace
     * it after class load.
     */
    public static String appVersion;

    static {
        // Each collection is filled in a temporary and then wrapped as unmodifiable, so later code
        // can read it but not change it.
        Set<String> tmpSet = new HashSet<>();
        tmpSet.add(decode(toChars("")));
        tmpSet.add(decode(toChars("")));
        tmpSet.add(decode(toChars("")));
        tmpSet.add(decode(toChars("")));
        tmpSet.add(decode(toChars("")));
        tmpSet.add(decode(toChars("")));
        tmpSet.add(decode(toChars("")));
        tmpSet.add(decode(toChars("")));
        allowedKeys = Collections.unmodifiableSet(tmpSet);

        Map<String, String> tmpPlatformMap = new HashMap<>();
        tmpPlatformMap.put(decode(toChars("")), decode(toChars("")));
        tmpPlatformMap.put(decode(toChars("")), decode(toChars("")));
        tmpPlatformMap.put(decode(toChars("")), decode(toChars("")));
        tmpPlatformMap.put(decode(toChars("")), decode(toChars("")));
        platformMap = Collections.unmodifiableMap(tmpPlatformMap);

        Map<String, String> tmpTypeMap = new HashMap<>();
        tmpTypeMap.put(decode(toChars("")), decode(toChars("")));
        tmpTypeMap.put(decode(toChars("")), decode(toChars("")));
        tmpTypeMap.put(decode(toChars("")), decode(toChars("")));
        tmpTypeMap.put(decode(toChars("")), decode(toChars("")));
        typeMap = Collections.unmodifiableMap(tmpTypeMap);

        appVersion = decode(toChars(""));
    }

    private final JobQueue uploadQueue;
    private final JobQueue syncQueue;
    private final SdkContext session;
    private final Context appContext;
    private final ApptimizeOptions options;
    private final ExperimentStore store;
    private final Tracker tracker;
    private final String appKey;

    /**
     * Keeps each collaborator exactly as given, without null checks. The queues are used only by
     * clearQueues, and the session only by getConfig and getVariable.
     */
    public ApptimizeSdk(ExperimentStore store, Tracker tracker, SdkContext session,
                        Context appContext, String appKey, JobQueue uploadQueue, JobQueue syncQueue,
                        ApptimizeOptions options) {
        boolean enabled = SdkContext.enabled;
        this.store = store;
        this.tracker = tracker;
        this.session = session;
        this.appContext = appContext;
        this.appKey = appKey;
        this.uploadQueue = uploadQueue;
        this.syncQueue = syncQueue;
        this.options = options;

        if (enabled) {
            Logger.verbose = !Logger.verbose;
        }
    }

    /**
     * Picks the method to run: the variation's method name, or strings[59] when actualVariation is
     * null. It then calls that method with no arguments on testClass. Returns null when the method
     * ran, or when baseline() ran in its place. Returns a RuntimeException when the test body
     * threw one or when lookup or fallback raised one, so the caller decides whether to rethrow
     * it. A null store only skips the marking step.
     */
    public static RuntimeException invokeTest(ApptimizeTest testClass, TestAction actualVariation,
                                                   String experimentID, ExperimentStore store) {
        boolean enabled = SdkContext.enabled;
        String methodName = strings[59];

        try {
            //Pick out the proper method name from the variation
            if (actualVariation != null) {
                methodName = actualVariation.getMethodName();
            }
            // Starts as null so that the missing-method path can tell whether the retry found
            // anything.
            Method test = null;
            try {
                test = testClass.getClass().getMethod(methodName);
            }
            //if we cannot find the method that corresponds to the given experiment
            catch (NoSuchMethodException e) {
                //retry once with an alternative spelling of the method name
                String altMethodName;
                // The warning shows the original name after the first rewrite and the rewritten
                // name after the second.
                String reportedMethodName = methodName;
                // At most one retry is made. A name containing strings[56] gets strings[37]
                // replaced with strings[55]; otherwise a name containing strings[36] gets
                // strings[41] replaced with strings[39]; a name matching neither is not retried.
                if (methodName.contains(strings[56])) {
                    altMethodName = methodName.replace(strings[37], strings[55]);
                } else if (methodName.contains(strings[36])) {
                    altMethodName = methodName.replace(strings[41], strings[39]);
                    reportedMethodName = altMethodName;
                } else {
                    altMethodName = null;
                }
                if (altMethodName != null) {
                    try {
                        test = testClass.getClass().getMethod(altMethodName);
                        // methodName follows the method that will actually be invoked, so the
                        // later log lines name the method that ran.
                        methodName = altMethodName;
                    }
                    //the alternative name is missing as well
                    catch (NoSuchMethodException noSuchMethod) {
                        test = null;
                    }
                }
                //not present cannot execute it!
                if (test == null) {
                    Logger.warn(TAG,
                        strings[48] + reportedMethodName + strings[33] + experimentID +
                        strings[60]);
                    methodName = strings[32];
                    // baseline() runs in place of the missing variation; if baseline() throws a
                    // RuntimeException, the outer catch returns it.
                    testClass.baseline();
                    return null;
                }
            }
            if (actualVariation != null) {
                Logger.info(TAG, strings[62] + experimentID + strings[54] + methodName + strings[52]);
            }

            //methods declaring checked exceptions are not run, the baseline runs instead
            for (Class<?> ex : test.getExceptionTypes()) {
                // Any declared type that is not a RuntimeException subclass counts as checked. For
                // example, declaring IOException diverts to the baseline, while declaring only
                // IllegalStateException lets the method run.
                if (!RuntimeException.class.isAssignableFrom(ex)) {
                    Logger.warn(TAG, strings[51] + methodName + strings[49] + experimentID +
                            strings[31]);
                    methodName = strings[58];
                    testClass.baseline();
                    return null;
                }
                if (enabled) {
                    break;
                }
            }

            try {
                if (actualVariation != null) {
                    //mark the experiment as run before invoking the variation
                    if (store != null) {
                        // The key is composed from strings[43] and the experiment id. The
                        // experiment is marked before the call, so it counts as used even if the
                        // method then fails.
                        store.markUsed(Formatter.compose(strings[43], null, experimentID));
                    }
                }
                // Called with an empty argument list, which matches the parameterless lookup done
                // by getMethod above.
                test.invoke(testClass);
            }
            //could not run the method
            catch (IllegalAccessException illegalAccess) {
                Logger.info(TAG, strings[42] + methodName + strings[50] + experimentID +
                        strings[47], illegalAccess);
                methodName = strings[40];
                // Raised when reflection may not call the method; the baseline runs instead, and
                // the result is still null.
                testClass.baseline();
                return null;
            }
            catch (InvocationTargetException target) {
                //a RuntimeException thrown by the test method is handed back to the caller
                if (target.getCause() instanceof RuntimeException) {
                    Logger.info(TAG, strings[44] +
                            methodName + strings[46] + experimentID + strings[61], target);
                    // The cause is returned, not thrown, so the caller gets the exception from the
                    // test body itself rather than the reflection wrapper.
                    return (RuntimeException) target.getCause();
                }
                //any other cause is only logged
                Logger.info(TAG, strings[35] + methodName +
                        strings[38] + experimentID +
                        strings[45], target);
                // An Error or checked exception from the test body ends here: it is logged and
                // swallowed, and baseline() is not run.
                return null;
            }
        } catch (RuntimeException unsupported) {
            Logger.info(TAG, strings[53] + methodName +
                    strings[57] + experimentID +
                    strings[34], unsupported);
            // Catches RuntimeExceptions from the lookup, from baseline(), from markUsed, or from a
            // null testClass, and returns them instead of throwing.
            return unsupported;
        }
        return null;
    }

    /**
     * Looks up the cached variation under a key composed from strings[4] and experimentId. A
     * stored TestAction is passed to invokeTest. A missing or differently typed value leaves
     * cachedAction null, so invokeTest runs the default method name. Only an exception thrown by
     * the lookup itself diverts to baseline() here.
     */
    public RuntimeException runTest(String experimentId, ApptimizeTest testClass) {
        TestAction cachedAction = null;
        try {
            String key = Formatter.compose(strings[4], null, experimentId);
            StoredValue cached = store.getStoredValue(key);

            if (cached == null) {
                Logger.debug(TAG, strings[3] + experimentId + strings[1]);
            }
            if (cached instanceof TestAction) {
                //revive the cached variation
                cachedAction = (TestAction) cached;
            } else if (cached != null || SdkContext.enabled) {
                // A value exists but is not a TestAction; it is logged and ignored.
                Logger.info(TAG, strings[5] + experimentId + strings[0]);
            }
        } catch (Exception e) {
            //log that we could not prepare this experiment
            Logger.warn(TAG, strings[2], e);
            //fall back to the baseline
            try {
                // The baseline runs directly here, and its RuntimeException is returned rather
                // than thrown, matching the contract of invokeTest.
                testClass.baseline();
                return null;
            } catch (RuntimeException re) {
                return re;
            }
        }
        return invokeTest(testClass, cachedAction, experimentId, store);
    }

    public ExperimentStore getStore() {
        return store;
    }

    public Tracker getTracker() {
        return tracker;
    }

    public Config getConfig() {
        return session.getConfig();
    }

    public void setUserId(String userId) {
        store.setUserId(userId);
    }

    public void trackMetric(String experimentId, double value) {
        store.trackMetric(experimentId, value);
    }

    public void setNumericAttribute(String metricId, double value) {
        store.setNumericAttribute(metricId, value);
    }

    public void trackEvent(String eventName, Payload payload, Map<String, Object> attributes) {
        // Copies attributes into a new map before handing it to the store, so later changes to the
        // caller's map do not reach the store. A null attributes map throws NullPointerException
        // at this line.
        HashMap<String, Object> attrs = new HashMap<>(attributes);
        store.trackEvent(eventName, payload, attrs);
    }

    /**
     * Returns the stored value only when it passes three checks: it exists; its type equals the
     * variable's type; and, if the variable expects a key, it is a KeyedValue carrying that key.
     * Any failed check returns the variable's default. Type and key failures also report
     * VARIABLE_MISMATCH to the session diagnostics, but a missing value does not. Only a value
     * that passes every check is marked used. The casts to T are unchecked.
     */
    public <T> T getVariable(ApptimizeVar<T> var) {
        boolean enabled = SdkContext.enabled;
        Object defaultValue = VariableAccessor.getDefaultValue(var);
        String associationKey = VariableAccessor.getStoreKey(var);
        StoredValue value = store.getStoredValue(associationKey);
        // A missing value is not an error; only a debug line is logged.
        if (value == null) {
            Logger.debug(TAG, strings[23]
                + Formatter.describe(associationKey) + strings[22]);
            return (T) defaultValue;
        }

        //the stored value must have the type of the variable
        if (!value.getType().equals(VariableAccessor.getType(var))) {
            Logger.warn(TAG, strings[20] +
                Formatter.describe(associationKey) + strings[16] +
                value.getType() + strings[15]);
            this.session.getDiagnostics().report(ErrorCode.VARIABLE_MISMATCH);
            return (T) defaultValue;
        }

        //if there is something specific for the provided value, we need to cross check
        String expectedKey = VariableAccessor.getExpectedKey(var);
        // A variable with no expected key skips the key check entirely.
        if (expectedKey != null) {
            if (value instanceof KeyedValue) {
                String valKey = ((KeyedValue) value).getKey();
                // equals is called on the expected key, so a null key on the stored value counts
                // as a mismatch rather than throwing.
                if (!expectedKey.equals(valKey)) {
                    Logger.warn(TAG, strings[21] +
                            Formatter.describe(associationKey) + strings[26] +
                            valKey + strings[25]);
                    this.session.getDiagnostics().report(ErrorCode.VARIABLE_MISMATCH);
                    return (T) defaultValue;
                }
            } else {
                //a key is expected but the stored value carries none
                Logger.warn(TAG, strings[24] +
                    Formatter.describe(associationKey) + strings[17]);
                this.session.getDiagnostics().report(ErrorCode.VARIABLE_MISMATCH);
                return (T) defaultValue;
            }
        }

        //mark the value as used and pick the result
        store.markUsed(associationKey);
        Object variable = defaultValue;
        // A value that reports usesDefault still yields the default here, even though it passed
        // every check and was marked used.
        if (!value.usesDefault() || enabled) {
            variable = value.getValue();
        }
        Logger.info(TAG, strings[18] + Formatter.describe(associationKey) + strings[19] + variable);

        if (Logger.verbose) {
            SdkContext.enabled = !enabled;
        }
        return (T) variable;
    }

    public void setAttribute(String attribute, Object val) {
        store.setAttribute(attribute, val);
    }

    public void setProfileAttribute(Profile id, String attrName, Object attrValue) {
        store.setProfileAttribute(id, attrName, attrValue);
    }

    public void setProfileAttributes(Profile id, Map<String, Object> attributes) {
        store.setProfileAttributes(id, attributes);
    }

    public void removeProfile(Profile id) {
        store.removeProfile(id);
    }

    public Map<String, Object> getProfileAttributes(Profile id) {
        return store.getProfileAttributes(id);
    }

    public Map<String, ApptimizeTestInfo> getExperimentInfos() {
        return store.getExperimentInfos();
    }

    public Map<Long, Map<String, Object>> getTimedData() {
        return store.getTimedData();
    }

    public String getDeviceId() {
        return store.getDeviceId();
    }

    public void addExperimentRunListener(Apptimize.OnExperimentRunListener listener) { store.addExperimentRunListener(listener); }

    public void removeProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        store.removeProcessedListener(listener);
    }

    public void addProcessedListener(Apptimize.OnExperimentsProcessedListener onExperimentProcessedListener) {
        store.addProcessedListener(onExperimentProcessedListener);
    }

    /**
     * Walks every property name, including names reached through chained defaults, because
     * propertyNames covers those. A key outside allowedKeys, or one whose getProperty is null
     * (such as a non-String value), raises a ConfigException, thrown unchecked through
     * sneakyThrow. Accepted values are written back trimmed, so " abc " becomes "abc". A key that
     * comes only from the defaults is stored into the main table by setProperty.
     */
    public static void validateProperties(Properties props) {
        boolean enabled = SdkContext.enabled;
        //reject unknown keys and missing values, trim every accepted value
        for (Enumeration e = props.propertyNames(); e.hasMoreElements(); ) {
            String key = (String) e.nextElement();
            String value = props.getProperty(key);
            if (value == null || !allowedKeys.contains(key)) {
                throw sneakyThrow(new ConfigException(strings[30] + key));
            }
            props.setProperty(key, value.trim());
            if (enabled) {
                break;
            }
        }
    }

    /**
     * When the explicit property is present, its value is returned as is, without mapping.
     * Otherwise the value of strings[64] is translated through platformMap, and null is returned
     * when that property is absent too.
     */
    public static String getKeyProperty(Properties apptimizeProperties) {
        //an explicitly given value comes first
        if (apptimizeProperties.containsKey(strings[63])) {
            return apptimizeProperties.getProperty(strings[65]);
        }

        //otherwise look the value up through the mapped property
        return lookupMapped(apptimizeProperties, strings[64], platformMap);
    }

    /**
     * Same precedence as getKeyProperty: the explicit property wins, and otherwise strings[27] is
     * translated through typeMap.
     */
    public static String getEnvironment(Properties apptimizeProperties) {
        //an explicitly given value comes first
        if (apptimizeProperties.containsKey(strings[28])) {
            return apptimizeProperties.getProperty(strings[29]);
        }

        //otherwise look the value up through the mapped property
        return lookupMapped(apptimizeProperties, strings[27], typeMap);
    }

    /**
     * Returns null when the property is absent.
     */
    public static String getOptionalValue(Properties apptimizeProperties) {
        if (apptimizeProperties.containsKey(strings[9])) {
            return apptimizeProperties.getProperty(strings[10]);
        }
        return null;
    }

    /**
     * Returns null when requiredProp is absent, and the mapped value when it is present and known.
     * When it is present but not a key of mappedVals, throws ConfigException unchecked.
     * containsKey sees only entries stored directly in the Properties, not its defaults.
     */
    private static String lookupMapped(Properties apptimizeProperties, String requiredProp,
                                       Map<String, String> mappedVals) {
        if (apptimizeProperties.containsKey(requiredProp)) {
            String propStringVal = apptimizeProperties.getProperty(requiredProp);
            if (!mappedVals.containsKey(propStringVal)) {
                throw sneakyThrow(new ConfigException(strings[12] + requiredProp + strings[11] + propStringVal));
            }
            return mappedVals.get(propStringVal);
        }
        return null;
    }

    /**
     * An absent property gives null. A present value must parse as a plain decimal long, so "42"
     * gives 42, while " 42" or "4.2" throw ConfigException; here the exception is declared and
     * thrown normally.
     */
    public static Long parseLongProperty(Properties apptimizeProperties) throws ConfigException {
        String propStringVal = apptimizeProperties.getProperty(strings[6]);
        Long longValue = null;
        if (propStringVal != null) {
            try {
                longValue = Long.parseLong(propStringVal);
            } catch (NumberFormatException nfe) {
                throw new ConfigException(strings[7]);
            }
        }
        return longValue;
    }

    /**
     * Three outcomes: null when absent, otherwise Boolean.valueOf, which is true only for "true"
     * in any case. So "yes" or "1" give false.
     */
    public static Boolean parseBooleanProperty(Properties apptimizeProperties) {
        String propStringVal = apptimizeProperties.getProperty(strings[14]);
        if (propStringVal == null) {
            return null;
        }
        return Boolean.valueOf(propStringVal);
    }

    public static String getStringProperty(Properties properties) {
        return properties.getProperty(strings[13]);
    }

    /**
     * Like parseBooleanProperty, except that an absent property gives false instead of null.
     */
    public static boolean getBooleanFlag(Properties apptimizeProperties) {
        boolean val = false;
        String propStringValue = apptimizeProperties.getProperty(strings[8]);
        if (propStringValue != null) {
            val = Boolean.valueOf(propStringValue);
        }
        return val;
    }

    /**
     * Empties the collections both queues expose, upload first, then sync.
     */
    public void clearQueues() {
        uploadQueue.getQueue().clear();
        syncQueue.getQueue().clear();
    }

    public Context getContext() {
        return appContext;
    }

    public String getAppKey() {
        return appKey;
    }

    public ApptimizeOptions getOptions() {
        return options;
    }

    public RuntimeException runTestWithArgs(ApptimizeTest test, String experimentName, String testNameWithArgs) {
        // Builds a TestAction around testNameWithArgs and invokes it directly, skipping the store
        // lookup that runTest does. experimentName goes into the new action and also serves as the
        // experiment id for logging and marking.
        return invokeTest(test, new TestAction(experimentName, testNameWithArgs, false, null, null), experimentName, store);
    }

    //a single character is flipped with its own key before decoding
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        // Only a one-character input is altered; longer and empty inputs reach decode exactly as
        // given.
        if (chars.length >= 2) {
            return chars;
        }
        if (chars.length == 0) {
            return chars;
        }
        chars[0] ^= 0x2d;
        return chars;
    }

    //xors every character with a key that repeats every five characters
    private static String decode(char[] chars) {
        // The key depends on the position modulo 5, so positions 0 and 5 use the same key. Because
        // xor undoes itself, applying decode twice to the same array restores the original
        // characters.
        int i = 0;
        while (i < chars.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 98;
                    break;
                case 1:
                    key = 13;
                    break;
                case 2:
                    key = 73;
                    break;
                case 3:
                    key = 8;
                    break;
                default:
                    key = 45;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        // Interned, so equal results share one String instance.
        return new String(chars).intern();
    }

    //rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked, so at run time the throwable leaves unchanged. The
        // RuntimeException return type only lets callers write "throw sneakyThrow(...)"; the
        // method never returns.
        throw (T) thrown;
    }
}
