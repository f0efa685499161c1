package net.evvotec.twofactor.requests;

import android.app.Application;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import net.evvotec.twofactor.services.WatchShadow;

/** The app on a fresh Robolectric device, with the OS's part played by Os. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WorkQueueShadow.class, ResultReceiverShadow.class, WatchShadow.class})
public abstract class AppTest {

    protected Application app;

    @Before
    public void freshDevice() {
        Os.reset();
        app = RuntimeEnvironment.getApplication();
    }
}
