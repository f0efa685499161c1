/*
 * Drives WearListenerService with synthetic watch messages and checks, through the replies that
 * WatchShadow records, what the service answers in each registration state. REPLIES is a static
 * list that outlives a single test, so noReplies empties it before each one.
 */
package net.evvotec.twofactor.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.wearable.MessageEvent;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import app.twofactor.AppPreferences;
import app.twofactor.LaunchMode;
import net.evvotec.twofactor.requests.AppTest;
import net.evvotec.twofactor.requests.Os;
import storage.SecureStorage;

public class WearTest extends AppTest {

    @Before
    public void noReplies() {
        WatchShadow.REPLIES.clear();
    }

    private void watchAsks(String path) {
        // A fresh service is built for every message; only the path varies, and the other
        // MessageEvent fields are fixed dummy values.
        Robolectric.buildService(WearListenerService.class).create().get().onMessageReceived(new MessageEvent() {
            @Override public int getRequestId() { return 1; }
            @Override public String getPath() { return path; }
            @Override public String getSourceNodeId() { return "watch"; }
            @Override public byte[] getData() { return new byte[0]; }
        });
    }

    @Test
    public void registeredAppAnswersTheSecondAndTheCurrentCode() {
        Os.registered("5550181");
        watchAsks("/otp-wear");
        assertEquals(1, WatchShadow.REPLIES.size());
        // The reply has the form "<seconds> <code>": a number below 60, then the TOTP for the seed
        // issued to the number.
        String[] reply = WatchShadow.REPLIES.get(0).split(" ");
        assertTrue(Integer.parseInt(reply[0]) < 60);
        assertEquals(Os.totp(Os.server().totpSeed("15550181")), reply[1]);
    }

    @Test
    public void otherStatesAnswerWhyThereIsNoCodeAndOtherPathsNothing() {
        // Three messages give two replies: "app_not_registered" while unregistered,
        // "token_not_registered" once registered without a seed, and nothing for a path other than
        // "/otp-wear" even after a seed is stored.
        watchAsks("/otp-wear");
        AppPreferences.setLaunchMode(LaunchMode.APPLICATION_LAUNCH_MODE_REGISTERED);
        watchAsks("/otp-wear");
        new SecureStorage(app).setTotpSeed("3132333435363738393031323334353637383930");
        watchAsks("/other");
        assertEquals(java.util.List.of("app_not_registered", "token_not_registered"), WatchShadow.REPLIES);
    }
}
