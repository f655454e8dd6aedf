package util;

import android.content.Context;
import android.util.Log;

import app.stamp.AppPreferences;

/**
 * The app's analytics events. No analytics service is built in: each event is written to the
 * Android log.
 */
public class Analytics {
    private static final String TAG = "Analytics";
    private static final Analytics instance = new Analytics();

    public static Analytics getInstance() {
        return instance;
    }

    public void init(Context context) {
        // Logs the package name and the stored install referrer, once per init call.
        Log.i(TAG, "init " + context.getPackageName() + " referrer=" + AppPreferences.getInstance().getInstallReferrer());
    }

    public void logEvent(String category, String action) {
        Log.i(TAG, category + ": " + action);
    }

    /**
     * Prefixes mark the kind of event, so a tap on "x" logs under category "tap_x".
     */
    public void logTap(String category, String action) {
        logEvent("tap_" + category, action);
    }

    public void logShow(String category, String action) {
        logEvent("show_" + category, action);
    }
}
