/*
 * Factory helpers that each build a MessageBoxDialog with a message and an OK button taken from
 * string resources and an icon argument of 0, show it right away, and return it. Each helper
 * passes its own dialog id, from 1 to 6. MessageBoxDialog hands that id back to the host activity
 * when OK is pressed, so the activity can tell which alert was acknowledged.
 */
package dialogs;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import net.intermedia.verikey.R;

public class AlertDialogs {
    /**
     * The fragment is added through a transaction. commitAllowingStateLoss lets this run even
     * after the activity has saved its state, but then the addition may not survive a later
     * restore. Every dialog is added under the same tag.
     */
    private static void showDialog(FragmentActivity activity, DialogFragment alertDialogFragment) {
        FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(alertDialogFragment, "dialog_tag");
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * The commit runs later on the main thread, so the returned fragment is not yet attached.
     * Callers can keep it so they can dismiss it afterwards.
     */
    public static DialogFragment createIncorrectTimestampDetailedDialog(FragmentActivity activity) {
        DialogFragment newFragment = MessageBoxDialog.create(5, "", activity.getString(R.string.incorrect_timestamp_detailed_dialog_message), activity.getString(R.string.alert_dialog_ok), 0);
        showDialog(activity, newFragment);
        return newFragment;
    }

    /**
     * The ids are distinct across these helpers. A new helper needs an unused id, or onResult
     * cannot tell the alerts apart.
     */
    public static DialogFragment createIncorrectTimestampDialog(FragmentActivity activity) {
        DialogFragment newFragment = MessageBoxDialog.create(4, "", activity.getString(R.string.incorrect_timestamp_dialog_message), activity.getString(R.string.alert_dialog_ok), 0);
        showDialog(activity, newFragment);
        return newFragment;
    }

    public static DialogFragment createInvalidCodeDialog(FragmentActivity activity) {
        DialogFragment newFragment = MessageBoxDialog.create(3, "", activity.getString(R.string.invalid_code_dialog_message), activity.getString(R.string.alert_dialog_ok), 0);
        showDialog(activity, newFragment);
        return newFragment;
    }

    public static DialogFragment createNetworkErrorDialog(FragmentActivity activity) {
        DialogFragment newFragment = MessageBoxDialog.create(1, "", activity.getString(R.string.network_error_dialog_text), activity.getString(R.string.alert_dialog_ok), 0);
        showDialog(activity, newFragment);
        return newFragment;
    }

    public static DialogFragment createNoInternetDialog(FragmentActivity activity) {
        DialogFragment newFragment = MessageBoxDialog.create(2, "", activity.getString(R.string.no_internet_dialog_message), activity.getString(R.string.alert_dialog_ok), 0);
        showDialog(activity, newFragment);
        return newFragment;
    }

    public static DialogFragment createPostNotificationsDialog(FragmentActivity activity) {
        DialogFragment newFragment = MessageBoxDialog.create(6, "", activity.getString(R.string.request_post_notifications_dialog_message), activity.getString(R.string.alert_dialog_ok), 0);
        showDialog(activity, newFragment);
        return newFragment;
    }
}
