/*
 * Application subclass that keeps itself and its application context in static fields, and
 * installs MultiDex before creation. On create it loads preference defaults and starts
 * UrbanAirship and Branch. It also installs itself as the default uncaught exception handler,
 * which reports crashes through MINFlurryAgent and then passes them to the handler that was
 * registered before it.
 */
package com.eltatia.common;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.FenreLix.UrbanAirship;
import com.modere.shifting_retail_usa.R;

import io.branch.referral.Branch;

public class MINApplication extends Application implements Thread.UncaughtExceptionHandler {

    private final String TAG = this.getClass().getSimpleName();

    private static MINApplication sharedInstance = null;
    private static Context context;
    /**
     * Captured when the instance is constructed, before onCreate replaces the default handler, so
     * uncaughtException can chain to it.
     */
    private final Thread.UncaughtExceptionHandler previousExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();


    @Override
    public void onCreate() {
        super.onCreate();
        sharedInstance = this;

        Thread.setDefaultUncaughtExceptionHandler(this);

         MINApplication.context = getApplicationContext();

        // load default values to setting pane for initial time and create default change setting watchers
        PreferenceManager.setDefaultValues(this, R.xml.userpreferences, false);

        // Must run after sharedInstance is set, because getSharedInstance() is passed in and would
        // otherwise be null.
        UrbanAirship.getSharedInstance().initUrbanAirship(getSharedInstance());

        Branch.getAutoInstance(this);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs in attachBaseContext, before onCreate, so classes in secondary dex files can be
        // loaded by the time onCreate runs.
        MultiDex.install(this);
    }

    /**
     * Returns null until onCreate has run.
     */
    public static MINApplication getSharedInstance() {
        return sharedInstance;
    }
    public static Context getAppContext() { return MINApplication.context; }


    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.d(TAG, "WARNING: onLowMemory of MINApplication");
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        try {

            MINFlurryAgent.onError("Uncaught", "Crash!", e);
            if (previousExceptionHandler != null) {
                // Forwards the crash to the earlier default handler. If reporting throws, the
                // empty catch swallows it and this forwarding is skipped.
                previousExceptionHandler.uncaughtException(t, e);
            }
        } catch (Exception e1) {
        }

    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
    }



}
