/*
 * Builds and posts the verification notification that offers Allow and Deny.
 * showVerifyNotification wraps one bundle in three intents aimed at PushNotificationActivity,
 * which differ only by action. It turns them into pending intents and builds a phone notification
 * with both actions plus a wearable variant. It then hands the result to postNotification, which
 * makes sure the "push_verify" channel exists on Android 8.0 and later before posting.
 */
package app.twofactor;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import net.intermedia.verikey.R;
import net.evvotec.twofactor.ui.PushNotificationActivity;

/**
 * Creates and shows Push notifications
 */
public class PushNotifier {

    /**
     * The action string is what lets the activity tell open, allow and deny apart, and the bundle
     * is copied in as extras so all three intents carry the same payload. CLEAR_TOP with
     * SINGLE_TOP delivers to an activity already on top instead of stacking a new one.
     */
    private Intent createActionIntent(Context context, Bundle bundle, String action) {
        Intent intent = new Intent(action, null, context, PushNotificationActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtras(bundle);
        return intent;
    }

    private void postNotification(Context context, int notificationId, Notification notification) {
        // create the channel before this
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from API 26. Creating one whose id already exists leaves the
            // user's settings for it unchanged, so repeating this on each post does not reset
            // them.
            createChannel(context);
        }
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.notify(notificationId, notification);
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void createChannel(Context context) {
        // This id must match the one passed to NotificationCompat.Builder below, or on API 26 and
        // later the notification is not shown.
        NotificationChannel channel = new NotificationChannel(
                // The id of the channel.
                "push_verify",
                // The user-visible name of the channel.
                context.getString(R.string.notification_2fa_label),
                // The importance of the channel.
                NotificationManager.IMPORTANCE_HIGH);
        channel.enableLights(true);
        channel.setLightColor(Color.GREEN);
        channel.enableVibration(true);
        channel.setShowBadge(true);
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        //noinspection ConstantConditions
        notificationManager.createNotificationChannel(channel);
    }

    public void showVerifyNotification(Context context, String title, String message, Bundle bundle) {
        Intent intentOpen = createActionIntent(context, bundle, "notification_open_action");
        Intent intentAllow = createActionIntent(context, bundle, "notification_allow_action");
        Intent intentDeny = createActionIntent(context, bundle, "notification_deny_action");

        // All three share request code 1, but Intent matching compares actions, so they remain
        // three distinct pending intents. FLAG_UPDATE_CURRENT refreshes their extras with the
        // newest bundle.
        PendingIntent intentContent = PendingIntent.getActivity(context, 0x01, intentOpen, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        PendingIntent pendingIntentAllow = PendingIntent.getActivity(context, 0x01, intentAllow, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent pendingIntentDeny = PendingIntent.getActivity(context, 0x01, intentDeny, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Deny is added before Allow, which fixes the button order on the phone. The wearable
        // extender repeats both actions with its own icons and a background image.
        Notification notification = new NotificationCompat.Builder(context, "push_verify")
            .setSmallIcon(R.drawable.ic_stat_emblem)
            .setContentTitle(title)
            .setTicker(title)
            .setContentText(message)
            .setContentIntent(intentContent)
            .addAction(R.drawable.ic_notification_deny,
                    context.getString(R.string.deny_notification_button_text),
                    pendingIntentDeny)
            .addAction(R.drawable.ic_notification_allow,
                    context.getString(R.string.allow_notification_button_text),
                    pendingIntentAllow)
            .extend(new NotificationCompat.WearableExtender()
                            .setBackground(BitmapFactory.decodeResource(context.getResources(), R.drawable.notification_background))
                            .addAction(new NotificationCompat.Action.Builder(R.drawable.ic_action_accept_wear,
                                    context.getString(R.string.allow_notification_button_text),
                                    pendingIntentAllow).build())
                            .addAction(new NotificationCompat.Action.Builder(R.drawable.ic_action_cancel_wear,
                                    context.getString(R.string.deny_notification_button_text),
                                    pendingIntentDeny).build())
            )
            .build();

        // A fixed id of 1 means a newer verification notification replaces any earlier one still
        // shown.
        postNotification(context, 1, notification);
    }

}
