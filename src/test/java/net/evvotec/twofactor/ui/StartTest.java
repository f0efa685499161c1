/*
 * Checks where the launcher intent leads from the splash screen: to the tour on first launch, to
 * phone registration when unregistered, and to main when registered with a stored phone number but
 * no stored country.
 */
package net.evvotec.twofactor.ui;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.twofactor.AppPreferences;
import app.twofactor.LaunchMode;
import net.evvotec.twofactor.requests.AppTest;
import net.evvotec.twofactor.requests.Os;

public class StartTest extends AppTest {

    private void startLauncher() {
        Os.start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // The splash screen must be on top right after launch, before it forwards anywhere.
        assertTrue(Os.top() instanceof SplashScreenActivity);
        Os.dropWork();
    }

    @Test
    public void firstLaunchShowsTheTour() {
        startLauncher();
        Os.waitForScreen(TourActivity.class);
    }

    @Test
    public void unregisteredLaunchShowsPhoneRegistration() {
        AppPreferences.setLaunchMode(LaunchMode.APPLICATION_LAUNCH_MODE_UNREGISTERED);
        startLauncher();
        Os.waitForScreen(PhoneRegistrationActivity.class);
    }

    @Test
    public void registeredLaunchWithNoCountryStoredOrOnTheSimShowsMain() {
        AppPreferences.setLaunchMode(LaunchMode.APPLICATION_LAUNCH_MODE_REGISTERED);
        AppPreferences.setPhoneNumber("+15550100");
        startLauncher();
        Os.waitForScreen(MainActivity.class);
    }
}
