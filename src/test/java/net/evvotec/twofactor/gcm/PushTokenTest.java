/*
 * Tests sending the FCM token to the server: a new token after registration reaches the server and
 * is stored, a token already sent isn't sent again, and nothing is sent or stored before
 * registration. doInBackground is called directly, so those checks run on the test thread.
 */
package net.evvotec.twofactor.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.robolectric.Robolectric;

import app.requests.PushTokenSyncTask;
import app.twofactor.AppPreferences;
import net.evvotec.twofactor.requests.AppTest;
import net.evvotec.twofactor.requests.Os;

public class PushTokenTest extends AppTest {

    @Test
    public void aNewTokenReachesTheServerOnceRegistered() {
        Os.registered("5550171");
        Robolectric.buildService(GcmIntentService.class).create().get().onNewToken("token-A");
        Os.waitFor(() -> "token-A".equals(AppPreferences.getGcmToken()));
        assertEquals("token-A", Os.server().pushToken("15550171"));
    }

    @Test
    public void theSameTokenIsNotSentAgain() {
        Os.registered("5550172");
        // Code 0 here and for the repeat below, 1 for the refused new token: with the channel key
        // broken, only a token that isn't sent can still give 0.
        assertEquals(0, new PushTokenSyncTask("token-B").doInBackground().getCode());
        Os.breakChannelKey();
        assertEquals(0, new PushTokenSyncTask("token-B").doInBackground().getCode());
        assertEquals(1, new PushTokenSyncTask("token-C").doInBackground().getCode());
    }

    @Test
    public void nothingIsSentBeforeRegistration() {
        Os.secureChannel();
        // A secured channel alone isn't registration: the code is 0 and no token is stored.
        assertEquals(0, new PushTokenSyncTask("token-D").doInBackground().getCode());
        assertNull(AppPreferences.getGcmToken());
    }
}
