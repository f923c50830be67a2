// Stand-in for the Flurry Analytics SDK's FlurryAgent (not the real SDK): no network. Builder.build
// opens a session and onEndSession closes it; what is logged while a session is open is kept in
// memory (events, errors) so a test can see it arrive.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    /** Names of the events logged while a session was open, oldest first. */
    public static final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    /** Error ids passed to onError while a session was open, oldest first. */
    public static final List<String> errors = Collections.synchronizedList(new ArrayList<String>());

    private static final Set<String> runningTimedEvents = Collections.synchronizedSet(new HashSet<String>());
    private static volatile boolean sessionOpen;
    private static boolean logEnabled;
    private static String apiKey;
    private static String userId;

    private FlurryAgent() {
    }

    public static class Builder {
        private boolean logEnabled;

        public Builder withLogEnabled(boolean logEnabled) {
            this.logEnabled = logEnabled;
            return this;
        }

        public void build(Context context, String apiKey) {
            FlurryAgent.logEnabled = logEnabled;
            FlurryAgent.apiKey = apiKey;
            sessionOpen = true;
            log("session started");
        }
    }

    public static void onEndSession(Context context) {
        sessionOpen = false;
        runningTimedEvents.clear();
        log("session ended");
    }

    public static FlurryEventRecordStatus logEvent(String eventName, Map<String, String> parameters) {
        return logEvent(eventName, parameters, false);
    }

    public static FlurryEventRecordStatus logEvent(String eventName, boolean timed) {
        return logEvent(eventName, null, timed);
    }

    public static FlurryEventRecordStatus logEvent(String eventName, Map<String, String> parameters, boolean timed) {
        if (!sessionOpen) return FlurryEventRecordStatus.kFlurryEventFailed;
        events.add(eventName);
        if (timed) runningTimedEvents.add(eventName);
        log("event " + eventName + " " + parameters + (timed ? " (timed)" : ""));
        return FlurryEventRecordStatus.kFlurryEventRecorded;
    }

    public static void endTimedEvent(String eventName, Map<String, String> parameters) {
        if (sessionOpen && runningTimedEvents.remove(eventName)) {
            log("timed event ended " + eventName + " " + parameters);
        }
    }

    public static void onError(String errorId, String message, Throwable throwable) {
        if (!sessionOpen) return;
        errors.add(errorId);
        log("error " + errorId + ": " + message + " " + throwable);
    }

    public static void setUserId(String id) {
        userId = id;
    }

    private static void log(String text) {
        if (logEnabled) Log.d(TAG, text + " [key " + apiKey + ", user " + userId + "]");
    }
}
