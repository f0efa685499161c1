/*
 * Covers MainActivity once registered: the code tab's TOTP and its copy button, the two action-bar
 * tabs kept in step with the ViewPager, the push tab's message following connectivity broadcasts,
 * the rationale dialog shown before the notification permission request, and the settings menu
 * followed by back. Each test registers its own number, so the seeds and codes issued for one test
 * never meet another's.
 */
package net.evvotec.twofactor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import net.evvotec.twofactor.AppManager;
import net.evvotec.twofactor.requests.AppTest;
import net.evvotec.twofactor.requests.Os;
import net.intermedia.verikey.R;

public class MainTest extends AppTest {

    @Test
    public void codeTabShowsTheCodeOfTheServersSeedAndCopiesIt() {
        MainActivity main = Os.registered("5550131");
        TextView code = main.findViewById(R.id.otp_code);
        // The code is filled in asynchronously; wait until six characters show before comparing it
        // with the expected TOTP.
        Os.waitFor(() -> code.length() == 6);
        assertEquals(Os.totp(Os.server().totpSeed("15550131")), code.getText().toString());

        Os.click("otp_copy_button");
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(code.getText().toString(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(app.getString(R.string.otp_copied_message), String.valueOf(ShadowToast.getTextOfLatestToast()));
        // Copying after setOtp(42) yields "000042": the value is left-padded with zeros to six
        // digits.
        main.setOtp(42);
        main.doCopyOtp(null);
        assertEquals("000042", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void copyBeforeAnyCodeCopiesNothing() {
        MainActivity main = Os.registered("5550132");
        // With no code set, copy must leave the clipboard without a clip and show no toast.
        main.setOtp(null);
        main.doCopyOtp(null);
        assertFalse(((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).hasPrimaryClip());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void tabsAndPagerMoveTogether() {
        MainActivity main = Os.registered("5550133");
        ViewPager pager = main.findViewById(R.id.main_tabs_pager);
        assertEquals(2, main.getSupportActionBar().getTabCount());
        // Selecting tab 1 moves the pager to page 1, and moving the pager to page 0 selects tab 0,
        // so the link works both ways.
        main.getSupportActionBar().selectTab(main.getSupportActionBar().getTabAt(1));
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(0);
        assertEquals(0, main.getSupportActionBar().getSelectedNavigationIndex());
    }

    @Test
    public void pushTabGoesOfflineWhenTheNetworkDropsAndBackAfterRecreation() {
        Os.registered("5550134");
        // All checks run on the recreated instance, so its push tab must still follow connectivity
        // changes.
        MainActivity main = (MainActivity) Os.recreate();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so that the same network can be restored later.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        TextView message = main.findViewById(R.id.push_tab_message);

        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Each change is announced by broadcast, and one main-looper step lets the receiver update
        // the message.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Os.step();
        assertEquals(app.getString(R.string.push_tab_offline_message), message.getText().toString());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Os.step();
        assertEquals(app.getString(R.string.push_tab_message), message.getText().toString());
    }

    @Test
    public void notificationPermissionIsAskedAfterTheRationaleDialog() {
        // With the rationale flag set, MainActivity shows its explanation dialog first, and no
        // permission is requested until the positive button is pressed.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true);
        MainActivity main = Os.registered("5550135");
        assertEquals(app.getString(R.string.request_post_notifications_dialog_message), Os.dialogMessage());
        assertNull(shadowOf(main).getLastRequestedPermission());

        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Os.step();
        // The permission request carries request code 1023.
        assertEquals(1023, shadowOf(main).getLastRequestedPermission().requestCode);
    }

    @Test
    public void menuOpensSettingsAndBackMarksTestMode() {
        MainActivity main = Os.registered("5550136");
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Os.step();
        assertTrue(Os.top() instanceof SettingsActivity);
        Os.top().finish();
        Os.step();
        // Back on main, after returning from settings, must switch on test mode.
        main.onBackPressed();
        assertTrue(AppManager.isTestMode());
    }
}
