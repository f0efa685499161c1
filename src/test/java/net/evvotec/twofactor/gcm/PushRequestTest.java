/*
 * Tests a push request from arrival to answer: Os registers a number through the app's screens,
 * the in-process server creates a request for it, its data payload goes to GcmIntentService as an
 * FCM message, and the posted notification's actions or content intent are started through Os.
 * Each test then runs the OS until the server holds the answer or the expected screen or dialog
 * shows. payload keeps the last request's data so a test can look up the server's answer by its
 * id.
 */
package net.evvotec.twofactor.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

import app.twofactor.AppPreferences;
import app.twofactor.LaunchMode;
import net.evvotec.twofactor.requests.AppTest;
import net.evvotec.twofactor.requests.Os;
import net.evvotec.twofactor.ui.PushNotificationActivity;
import net.evvotec.twofactor.ui.PushNotificationSubmittedActivity;
import net.evvotec.twofactor.ui.SplashScreenActivity;
import net.intermedia.verikey.R;

public class PushRequestTest extends AppTest {

    private Map<String, String> payload;

    /** FCM hands the data payload of a push request made at the server to the app's service. */
    private void pushArrives(Map<String, String> data) {
        Bundle bundle = new Bundle();
        data.forEach(bundle::putString);
        Robolectric.buildService(GcmIntentService.class).create().get().onMessageReceived(new RemoteMessage(bundle));
    }

    /**
     * Registers the local number, has the server create a request for its 1-prefixed full number,
     * delivers it and requires exactly one notification.
     */
    private Notification notificationFor(String localNumber) {
        Os.registered(localNumber);
        payload = Os.server().createPushRequest("1" + localNumber, "Login request", "Login to the web portal");
        pushArrives(payload);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        return shadowOf(manager).getAllNotifications().get(0);
    }

    private void tap(Notification.Action action) {
        // Only the saved intent of the action's PendingIntent is started, through Os, so it lands
        // in Os's task.
        Os.start(shadowOf(action.actionIntent).getSavedIntent());
    }

    @Test
    public void allowFromTheNotificationReachesTheServerAndCloses() {
        Notification notification = notificationFor("5550161");
        // actions[1] is Allow and actions[0] is Deny, going by the labels this test checks.
        assertEquals("push_verify", notification.getChannelId());
        assertEquals(app.getString(R.string.allow_notification_button_text), notification.actions[1].title.toString());
        tap(notification.actions[1]);
        PushNotificationActivity screen = (PushNotificationActivity) Os.top();
        // Passes once the server records allow and the answer screen has been destroyed.
        Os.waitFor(() -> "allow".equals(Os.server().answer(payload.get("id"))) && screen.isDestroyed());
    }

    @Test
    public void denyFromTheNotificationShowsTheDeniedScreen() {
        tap(notificationFor("5550162").actions[0]);
        Os.waitForScreen(PushNotificationSubmittedActivity.class);
        assertEquals("deny", Os.server().answer(payload.get("id")));
        assertEquals(app.getString(R.string.notification_denied_status_caption), String.valueOf(((android.widget.TextView) Os.find("notification_state_caption")).getText()));
    }

    @Test
    public void anAnswerTheServerNoLongerKnowsShowsTheExpiredScreen() {
        Notification notification = notificationFor("5550163");
        tap(notification.actions[1]);
        // The first answer, allow, is given and the answer screen left before the request is
        // opened again, so the second answer, deny, is one the server no longer knows.
        Os.waitFor(() -> Os.server().answer(payload.get("id")) != null && !(Os.top() instanceof PushNotificationActivity));
        Os.start(shadowOf(notification.contentIntent).getSavedIntent());
        Os.click("button_deny");
        Os.waitForScreen(PushNotificationSubmittedActivity.class);
        assertEquals(app.getString(R.string.notification_expired_error_status_caption), String.valueOf(((android.widget.TextView) Os.find("notification_state_caption")).getText()));
    }

    @Test
    public void aFailedAnswerShowsTheErrorAndBothButtons() {
        Notification notification = notificationFor("5550164");
        // The finally brings the server back up even if the wait times out, since Os.reset doesn't
        // touch the server's down flag.
        Os.server().setDown(true);
        try {
            tap(notification.actions[1]);
            Os.waitFor(() -> app.getString(R.string.network_error_dialog_text).equals(Os.dialogMessage()));
        } finally {
            Os.server().setDown(false);
        }
        assertEquals(View.VISIBLE, Os.top().findViewById(R.id.button_allow).getVisibility());
        assertEquals(View.VISIBLE, Os.top().findViewById(R.id.button_deny).getVisibility());
    }

    @Test
    public void openingARequestOnTheScreenOfAnAnswerShowsBothButtons() {
        Notification notification = notificationFor("5550165");
        // With no active network the answer must stop at the no-internet dialog.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        tap(notification.actions[1]);
        Os.waitFor(() -> app.getString(R.string.no_internet_dialog_message).equals(Os.dialogMessage()));
        // SINGLE_TOP makes Os.start hand the intent to the answer screen and resume it when that
        // screen is on top; otherwise a new one is stacked.
        Os.start(new Intent(shadowOf(notification.contentIntent).getSavedIntent()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
        assertEquals(View.VISIBLE, Os.top().findViewById(R.id.button_allow).getVisibility());
        assertEquals(View.VISIBLE, Os.top().findViewById(R.id.button_deny).getVisibility());
    }

    @Test
    public void messagesWithoutDataOfAnotherTypeOrBeforeRegistrationPostNothing() {
        // Sent with a fresh device's launch mode, before registration; then, once registered, an
        // empty payload and one of type news. None may post a notification.
        pushArrives(Map.of("title", "t", "desc", "d", "id", "1", "type", "2fa"));
        AppPreferences.setLaunchMode(LaunchMode.APPLICATION_LAUNCH_MODE_REGISTERED);
        pushArrives(Map.of());
        pushArrives(Map.of("title", "t", "desc", "d", "id", "1", "type", "news"));
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
    }

    @Test
    public void anUnregisteredAppIsSentToTheSplash() {
        // The open action with an id but no registration must lead to the splash screen.
        Os.start(new Intent("notification_open_action", null, app, PushNotificationActivity.class).putExtra("id", "1"));
        Os.waitForScreen(SplashScreenActivity.class);
    }
}
