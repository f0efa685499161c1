/*
 * Static pass-throughs to FlurryAgent, so analytics calls need no instance; each method forwards
 * its argument unchanged.
 */
package analytics;

import android.content.Context;

import com.flurry.android.FlurryAgent;

/**
 * Analytics sessions and events, recorded through FlurryAgent.
 */
public class Analytics {

    public static void startSession(Context context) {
        FlurryAgent.onStartSession(context);
    }

    public static void endSession(Context context) {
        FlurryAgent.onEndSession(context);
    }

    public static void logEvent(String event) {
        FlurryAgent.logEvent(event);
    }
}
