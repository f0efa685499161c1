/*
 * A Firebase messaging service that turns incoming data messages into verification notifications
 * and hands refreshed push tokens to RequestDispatcher as a PushTokenSyncTask. The data map of
 * each message is copied into a Bundle. A notification is shown only when the app is in registered
 * launch mode, notifications are enabled, and the message carries an id and a type of 2fa or
 * 2fa_upgrade.
 */
package net.evvotec.twofactor.gcm;

import android.os.Bundle;

import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.requests.PushTokenSyncTask;
import app.requests.RequestDispatcher;

import java.util.Map;
import java.util.Set;

import app.twofactor.AppPreferences;
import app.twofactor.Diagnostics;
import app.twofactor.LaunchMode;
import app.twofactor.PushNotifier;

import analytics.Analytics;

public class GcmIntentService extends FirebaseMessagingService {
    private static final String logTag = "GcmIntentService";

    /**
     * Created once per service instance in the constructor and reused for every message.
     */
    private PushNotifier notificationHandler;

    public GcmIntentService() {
        super();
        notificationHandler = new PushNotifier();
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        Diagnostics.traceWith(logTag, "onHandleIntent()");

        Bundle bundle = new Bundle();
        Map<String, String> data = message.getData();
        if (data != null) {
            Set<String> keys = data.keySet();
            for (String key : keys) {
                bundle.putString(key, data.get(key));
            }
        }
        // A message with a null or empty data map stops here, with no notification or analytics.
        if (bundle.isEmpty()) return;

        if (AppPreferences.getLaunchMode() == LaunchMode.APPLICATION_LAUNCH_MODE_REGISTERED) {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
            if (notificationManager.areNotificationsEnabled()) {

                Diagnostics.traceWith(logTag, "onHandleIntent() [Received: " + bundle.toString() + "]");

                String title = bundle.getString("title");
                // The title is logged to analytics even for types that are ignored below.
                Analytics.logEvent(title);

                String desc = bundle.getString("desc");
                String id = bundle.getString("id");
                String type = bundle.getString("type");
                // A message missing its id or type is dropped silently; the id is only checked
                // here and travels on inside the bundle.
                if (type != null && id != null) {
                    if (type.equals("2fa") || type.equals("2fa_upgrade")) {
                        Diagnostics.trace("Show notification for type " + type);
                        notificationHandler.showVerifyNotification(this, title, desc, bundle);
                    } else {
                        Diagnostics.trace("ignored notification for type " + type);
                    }
                }

            }
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        // Each refreshed token is sent as a new request with its own id from RequestDispatcher.
        int requestId = RequestDispatcher.nextRequestId();
        PushTokenSyncTask request = new PushTokenSyncTask(token);
        RequestDispatcher.sendExecuteRequest(this, requestId, request, null);
    }

}
