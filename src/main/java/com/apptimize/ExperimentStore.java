/*
 * holds the downloaded experiment values, a time-ordered log of tracked attributes, metrics and
 * events, and per-profile attributes, and it notifies listeners. process swaps in a new value map
 * and then tells the processed listeners; markUsed tells the run listeners about one key. the log
 * and the profile maps are guarded by the instance lock, while values is a volatile reference that
 * is replaced whole and never edited, so readers need no lock
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

//keeps the experiments' values, what the app tracks and its profiles in memory
public class ExperimentStore {
    /**
     * replaced and never mutated, so a reader that fetches the reference once sees one consistent
     * snapshot
     */
    private volatile Map<String, StoredValue> values = new HashMap<>();
    private final TreeMap<Long, Map<String, Object>> timedData = new TreeMap<>();
    private final Map<Profile, Map<String, Object>> profiles = new HashMap<>();
    /**
     * copy-on-write lists let listeners be added or removed while a notification loop is iterating
     */
    private final List<Apptimize.OnExperimentRunListener> runListeners = new CopyOnWriteArrayList<>();
    private final List<Apptimize.OnExperimentsProcessedListener> processedListeners = new CopyOnWriteArrayList<>();
    /**
     * random for each store instance, so two stores report different device IDs
     */
    private final String deviceId = UUID.randomUUID().toString();
    volatile String userId;

    //takes the downloaded values in place of the old ones
    public void process(Map<String, StoredValue> newValues) {
        // copies the map so the caller's later edits cannot reach readers; listeners run on the
        // caller's thread only after the swap
        values = new HashMap<>(newValues);
        for (Apptimize.OnExperimentsProcessedListener listener : processedListeners) {
            listener.onExperimentsProcessed();
        }
    }

    public StoredValue getStoredValue(String key) {
        return values.get(key);
    }

    public void markUsed(String key) {
        for (Apptimize.OnExperimentRunListener listener : runListeners) {
            listener.onExperimentRun(key);
        }
    }

    public Map<String, ApptimizeTestInfo> getExperimentInfos() {
        Map<String, ApptimizeTestInfo> infos = new HashMap<>();
        // the values reference is read once here, so a concurrent process cannot mix two snapshots
        // in one result
        for (Map.Entry<String, StoredValue> entry : values.entrySet()) {
            if (entry.getValue() instanceof ApptimizeTestInfo) {
                infos.put(entry.getKey(), (ApptimizeTestInfo) entry.getValue());
            }
        }
        return infos;
    }

    //one entry a call, keyed by its time; a later call never takes an earlier one's key
    private synchronized void record(Map<String, Object> entry) {
        // example: two calls within the same millisecond 1000 get keys 1000 and 1001; if the clock
        // then reads 990, the next key is 1002
        long time = System.currentTimeMillis();
        if (!timedData.isEmpty()) {
            time = Math.max(time, timedData.lastKey() + 1);
        }
        timedData.put(time, entry);
    }

    public void setAttribute(String attribute, Object val) {
        record(Collections.singletonMap(attribute, val));
    }

    public void setNumericAttribute(String metricId, double value) {
        record(Collections.<String, Object>singletonMap(metricId, value));
    }

    public void trackMetric(String experimentId, double value) {
        record(Collections.<String, Object>singletonMap(experimentId, value));
    }

    public void trackEvent(String eventName, Payload payload, Map<String, Object> attributes) {
        // the caller's map gets the event name mapped to the payload and is itself kept as the
        // entry, so it must be mutable
        attributes.put(eventName, payload);
        record(attributes);
    }

    public synchronized Map<Long, Map<String, Object>> getTimedData() {
        // shallow copy; the caller can iterate it without the lock, but the entry maps are shared
        return new TreeMap<>(timedData);
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    /**
     * creates and keeps an empty map on first use; callers must already hold the instance lock
     */
    private Map<String, Object> profile(Profile id) {
        Map<String, Object> attributes = profiles.get(id);
        if (attributes == null) {
            attributes = new HashMap<>();
            profiles.put(id, attributes);
        }
        return attributes;
    }

    public synchronized void setProfileAttribute(Profile id, String attrName, Object attrValue) {
        profile(id).put(attrName, attrValue);
    }

    public synchronized void setProfileAttributes(Profile id, Map<String, Object> attributes) {
        profile(id).putAll(attributes);
    }

    public synchronized void removeProfile(Profile id) {
        profiles.remove(id);
    }

    public synchronized Map<String, Object> getProfileAttributes(Profile id) {
        Map<String, Object> attributes = profiles.get(id);
        // returns a copy, or an empty map for an unknown profile; Profile uses identity equality,
        // so only the same instance matches
        return attributes == null ? new HashMap<String, Object>() : new HashMap<>(attributes);
    }

    public void addExperimentRunListener(Apptimize.OnExperimentRunListener listener) {
        runListeners.add(listener);
    }

    public void addProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        processedListeners.add(listener);
    }

    public void removeProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        processedListeners.remove(listener);
    }
}
