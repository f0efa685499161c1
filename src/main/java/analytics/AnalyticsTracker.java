package analytics;

import android.app.Activity;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.concurrent.ExecutionException;

/**
 * The device's FCM push token, and screen views as analytics events.
 */
public class AnalyticsTracker {

    /**
     * Blocks until Firebase answers, so it must not run on the main thread. A failure to get the
     * token is thrown unchecked.
     */
    public static String getFcmToken() {
        try {
            return Tasks.await(FirebaseMessaging.getInstance().getToken());
        } catch (ExecutionException | InterruptedException e) {
            throw new IllegalStateException("No FCM token", e);
        }
    }

    public static void trackScreen(Activity activity) {
        Analytics.logEvent("Screen " + activity.getClass().getSimpleName());
    }
}
