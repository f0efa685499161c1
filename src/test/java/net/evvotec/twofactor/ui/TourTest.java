/*
 * Tests the three-page tour: it pages itself forward on a timer driven by the main looper, its
 * Proceed button leads to phone registration in unregistered mode, and its support button opens a
 * chooser for a mail intent addressed to the support address.
 */
package net.evvotec.twofactor.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.viewpager.widget.ViewPager;

import java.time.Duration;

import org.junit.Test;

import app.twofactor.AppPreferences;
import app.twofactor.LaunchMode;
import net.evvotec.twofactor.requests.AppTest;
import net.evvotec.twofactor.requests.Os;
import net.intermedia.verikey.R;

public class TourTest extends AppTest {

    @Test
    public void tourScrollsEveryTenSecondsAndProceedsToRegistration() {
        Os.start(SplashScreenActivity.createIntent(app));
        ViewPager pager = Os.waitForScreen(TourActivity.class).findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        // Ten seconds on the main looper's clock move one page; twenty more leave the pager on
        // page 2, the last, rather than back at page 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(1, pager.getCurrentItem());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(2, pager.getCurrentItem());

        Os.click("Proceed");
        Os.waitForScreen(PhoneRegistrationActivity.class);
        assertEquals(LaunchMode.APPLICATION_LAUNCH_MODE_UNREGISTERED, AppPreferences.getLaunchMode());
    }

    @Test
    public void supportButtonOffersTheSupportAddressToMailApps() {
        // The support button is on the last page, so the pager jumps to page 2 first.
        Os.start(TourActivity.createIntent(app, false)).<ViewPager>findViewById(R.id.pager).setCurrentItem(2);
        Os.click("Contact support");
        Intent chooser = shadowOf(app).getNextStartedActivity();
        // The chooser carries the mail intent in EXTRA_INTENT; that intent must have type
        // "message/rfc822" and address the sales_email_label string.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[] {app.getString(R.string.sales_email_label)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }
}
