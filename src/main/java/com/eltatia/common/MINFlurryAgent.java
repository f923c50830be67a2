/*
 * Wraps the Flurry analytics agent so every logging, error and user-id call is dropped until
 * onStartSession has built the agent. flurryInitialized is a static flag shared by all callers,
 * and starting another session ends the previous one first.
 */
package com.eltatia.common;

import android.content.Context;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryEventRecordStatus;

import java.util.Map;

public class MINFlurryAgent {

	/**
	 * Never reset, so after the first onStartSession every wrapper forwards to Flurry even after
	 * onEndSession.
	 */
	private static boolean flurryInitialized = false;

    public static void onStartSession(Context context, String apiKey) {
        // Initialize Flurry
        if(flurryInitialized)
            FlurryAgent.onEndSession(context);
        
        new FlurryAgent.Builder()
                .withLogEnabled(false)
                .build(context, apiKey);
        
        flurryInitialized = true;
        
    }
    
    public static void onEndSession(Context context) {
    	
        if(flurryInitialized)
            FlurryAgent.onEndSession(context);
    }
    
    public static void logEvent(String eventName, Map<String, String> parameters) {
    	
        if(flurryInitialized)
        	FlurryAgent.logEvent(eventName, parameters);
    }
    
    public static void logEvent(String eventName, boolean timed) {
    	
        if(flurryInitialized)
        	FlurryAgent.logEvent(eventName, timed);
    }
    
    /**
     * Returns null instead of a record status when no session has been started.
     */
    public static FlurryEventRecordStatus logEvent(String eventName, Map<String, String> parameters, boolean timed) {

    	FlurryEventRecordStatus record = null;
    	
        if(flurryInitialized)
        	record = FlurryAgent.logEvent(eventName, parameters, timed);
        
        return record;
    }

    public static void onError(String strError, String strErrorMessage, Throwable throwableError) {
    	
        if(flurryInitialized)
        	FlurryAgent.onError(strError, strErrorMessage, throwableError);
    }

    public static void setUserId(String strUserId) {
    	
        if(flurryInitialized)
        	FlurryAgent.setUserId(strUserId);
    }

    public static void endTimedEvent(String strEventName, Map<String, String> parameters) {
    	
        if(flurryInitialized)
        	FlurryAgent.endTimedEvent(strEventName, parameters);
    }
}
