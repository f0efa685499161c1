/*
 * Tests the SMS code screen: the right code registers the app, stores the seed issued for the
 * number and opens main; a wrong code shows the invalid-code dialog and keeps the app
 * unregistered; resend produces a different code and a toast saying so.
 */
package net.evvotec.twofactor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import app.twofactor.AppPreferences;
import app.twofactor.LaunchMode;
import net.evvotec.twofactor.requests.AppTest;
import net.evvotec.twofactor.requests.Os;
import net.intermedia.verikey.R;
import storage.SecureStorage;

public class SubmitCodeTest extends AppTest {

    @Test
    public void rightCodeStoresTheSeedAndOpensMainRegistered() {
        Os.codeScreen("5550111");
        Os.type("submit_code_input", Os.server().lastSmsCode("15550111"));
        Os.click("submit_code_button");
        Os.waitForScreen(MainActivity.class);
        assertEquals(LaunchMode.APPLICATION_LAUNCH_MODE_REGISTERED, AppPreferences.getLaunchMode());
        // The seed in secure storage must equal the one issued for this number.
        assertEquals(Os.server().totpSeed("15550111"), new SecureStorage(app).getTotpSeed());
    }

    @Test
    public void wrongCodeShowsTheInvalidCodeDialog() {
        Os.codeScreen("5550112");
        // A code that is always wrong: "000000", or "111111" if "000000" happens to be the real
        // code.
        Os.type("submit_code_input", "000000".equals(Os.server().lastSmsCode("15550112")) ? "111111" : "000000");
        Os.click("submit_code_button");
        Os.waitFor(() -> app.getString(R.string.invalid_code_dialog_message).equals(Os.dialogMessage()));
        assertEquals(LaunchMode.APPLICATION_LAUNCH_MODE_UNREGISTERED, AppPreferences.getLaunchMode());
    }

    @Test
    public void resendSendsANewCodeAndSaysSo() {
        Os.codeScreen("5550113");
        String first = Os.server().lastSmsCode("15550113");
        Os.click("resend_code_button");
        Os.waitFor(() -> app.getString(R.string.code_resent_message).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // A new code must differ from the first, which proves the resend reached the server.
        assertNotEquals(first, Os.server().lastSmsCode("15550113"));
    }
}
