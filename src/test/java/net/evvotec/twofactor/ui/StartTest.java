package net.evvotec.twofactor.ui;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.twofactor.AppPreferences;
import app.twofactor.LaunchMode;
import net.evvotec.twofactor.requests.Os;
import net.evvotec.twofactor.requests.WorkQueueShadow;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WorkQueueShadow.class)
public class StartTest {

    @Before
    public void launch() {
        Os.reset();
    }

    private void startLauncher() {
        Os.start(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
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
}
