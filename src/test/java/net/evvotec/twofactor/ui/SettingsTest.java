/*
 * Tests re-registration from settings. reRegister walks from main through settings and its
 * re-register entry to the registration screen, enters a new number, and reaches the code screen
 * with the launch mode back to unregistered. One test then backs out and expects the registration
 * screen alone, with the first main destroyed; the other verifies the new code and expects a new
 * MainActivity as the only activity, holding the new number. The main field keeps that first
 * MainActivity so both tests can compare later state with it.
 */
package net.evvotec.twofactor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceFragment;

import java.util.List;

import org.junit.Test;

import app.twofactor.AppPreferences;
import app.twofactor.LaunchMode;
import net.evvotec.twofactor.requests.AppTest;
import net.evvotec.twofactor.requests.Os;
import net.intermedia.verikey.R;

public class SettingsTest extends AppTest {

    private MainActivity main;

    /** Main, then settings, then its re-register entry: the registration screen for a re-registration. */
    private void reRegister(String localNumber, String newLocalNumber) {
        main = Os.registered(localNumber);
        shadowOf(main).clickMenuItem(R.id.action_settings);
        SettingsActivity settings = Os.waitForScreen(SettingsActivity.class);
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        // The summary shows the registered number, "+1" before the local part.
        assertEquals("+1" + localNumber, fragment.findPreference("phone_number_preference").getSummary());
        Os.click(app.getString(R.string.settings_reregister_title));
        PhoneRegistrationActivity registration = Os.waitForScreen(PhoneRegistrationActivity.class);
        // The registration screen learns it is a re-registration through the "re_registration"
        // extra.
        assertTrue(registration.getIntent().getBooleanExtra("re_registration", false));
        ((android.widget.EditText) Os.find("phone_number_field")).setText("+1" + newLocalNumber);
        Os.click("next_button");
        Os.waitForScreen(SubmitCodeActivity.class);
        assertEquals(LaunchMode.APPLICATION_LAUNCH_MODE_UNREGISTERED, AppPreferences.getLaunchMode());
    }

    @Test
    public void reRegisteringClosesSettingsAndMainOnceTheyShowAgain() {
        reRegister("5550141", "5550142");
        // After two backs the task must shrink to the registration screen alone, and the original
        // main must be destroyed rather than shown again.
        Os.top().onBackPressed();
        Os.step();
        Os.top().onBackPressed();
        Os.waitFor(() -> Os.task().size() == 1);
        assertTrue(Os.top() instanceof PhoneRegistrationActivity);
        assertTrue(main.isDestroyed());
    }

    @Test
    public void aVerifiedReRegistrationOpensAFreshMainAlone() {
        reRegister("5550143", "5550144");
        Os.type("submit_code_input", Os.server().lastSmsCode("15550144"));
        Os.click("submit_code_button");
        MainActivity fresh = Os.waitForScreen(MainActivity.class);
        assertNotSame(main, fresh);
        // The fresh main is the only activity left in the task.
        assertEquals(List.of(fresh), Os.task());
        assertEquals("+15550144", AppPreferences.getPhoneNumber());
    }
}
