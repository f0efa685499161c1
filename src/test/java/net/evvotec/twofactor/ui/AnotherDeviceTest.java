/*
 * Checks the screen shown when another device has registered the number: its message names the
 * stored number with "+1" before the local part, and its button requests a new SMS code and opens
 * the code screen, or shows the network error dialog when that request fails.
 */
package net.evvotec.twofactor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.widget.TextView;

import org.junit.Test;

import net.evvotec.twofactor.requests.AppTest;
import net.evvotec.twofactor.requests.Os;
import net.intermedia.verikey.R;

public class AnotherDeviceTest extends AppTest {

    @Test
    public void registeringAgainSendsACodeToTheStoredNumber() {
        Os.registered("5550151");
        // Kept so that a different last code afterwards proves a new code was sent.
        String before = Os.server().lastSmsCode("15550151");
        Os.start(AnotherDeviceRegisteredActivity.createIntent(app));
        assertEquals(app.getString(R.string.another_device_registered_text, "+15550151"),
                ((TextView) Os.find("notification_state_message")).getText().toString());
        Os.click(app.getString(R.string.another_device_registered_button));
        Os.waitForScreen(SubmitCodeActivity.class);
        assertNotEquals(before, Os.server().lastSmsCode("15550151"));
    }

    @Test
    public void aFailedRequestShowsTheErrorDialog() {
        Os.registered("5550152");
        // With the channel key broken the request fails, and the screen must show the network
        // error dialog rather than move on.
        Os.breakChannelKey();
        Os.start(AnotherDeviceRegisteredActivity.createIntent(app));
        Os.click(app.getString(R.string.another_device_registered_button));
        Os.waitFor(() -> app.getString(R.string.network_error_dialog_text).equals(Os.dialogMessage()));
    }
}
