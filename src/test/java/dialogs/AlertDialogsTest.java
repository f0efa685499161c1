/*
 * Checks that the alert dialogs report their ids through the hosting activity: a host implementing
 * MessageBoxDialog.ResultListener gets the dialog's id on OK, and a host without it makes showing
 * the dialog fail with a ClassCastException.
 */
package dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import net.evvotec.twofactor.requests.AppTest;
import net.intermedia.verikey.R;

public class AlertDialogsTest extends AppTest {

    public static class Host extends FragmentActivity implements MessageBoxDialog.ResultListener {
        int result;

        @Override
        public void onResult(int dialogId) {
            result = dialogId;
        }
    }

    @Test
    public void okReportsTheDialogsIdToTheActivity() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        AlertDialogs.createInvalidCodeDialog(host);
        // Showing the dialog goes through the main looper, so it is idled before the message is
        // read and again after the click.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.invalid_code_dialog_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // 3 is the id the invalid-code dialog reports, as this test pins it.
        assertEquals(3, host.result);
    }

    @Test
    public void aHostThatTakesNoResultIsRefused() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AlertDialogs.createNoInternetDialog(host);
        // The cast fails while the looper runs the pending show, not inside
        // createNoInternetDialog, so the throw is expected from idle.
        ClassCastException e = assertThrows(ClassCastException.class, () -> shadowOf(Looper.getMainLooper()).idle());
        assertTrue(e.getMessage().endsWith("must implement MessageBoxDialogFragment.ResultListener interface"));
    }
}
