/*
 * A DialogFragment that shows a single-button, non-cancelable alert built from the arguments that
 * create stores through createArguments. The host activity must implement ResultListener. onAttach
 * binds it, the positive button calls onResult with the dialog id, and onDetach unbinds it.
 * Because everything lives in the arguments, a recreated fragment can rebuild the same dialog.
 */
package dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

public class MessageBoxDialog extends MessageDialogBase {
    private ResultListener resultListener;

    public interface ResultListener {
        void onResult(int dialogId);
    }

    public static MessageBoxDialog create(int dialogId, String title, String message, String posBtnText, int iconResource) {
        MessageBoxDialog dialog = new MessageBoxDialog();
        dialog.setArguments(createArguments(
                dialogId,
                title,
                message,
                posBtnText,
                null,
                iconResource
        ));
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        // These keys must match the ones createArguments writes. The negative button text is
        // stored but not read here, and create passes null for it.
        final int dialogId = arguments.getInt("dialog_id");
        String title = arguments.getString("title");
        String message = arguments.getString("message");
        String posBtnText = arguments.getString("pos_btn_text");
        int iconResource = arguments.getInt("icon_resource");

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setIcon(iconResource);
        alertDialogBuilder
                .setMessage(message)
                .setCancelable(false);
        // The builder and the fragment are both set non-cancelable, so back presses and outside
        // touches leave the dialog open.
        setCancelable(false);
        alertDialogBuilder.setPositiveButton(posBtnText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The listener is null after onDetach, so a click that arrives once the fragment
                // has left the activity is dropped.
                if (resultListener != null) {
                    resultListener.onResult(dialogId);
                }
            }
        });
        return alertDialogBuilder.create();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // A host that lacks ResultListener fails at attach time rather than on the first
            // click.
            resultListener = (ResultListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement MessageBoxDialogFragment.ResultListener interface");
        }
    }

    @Override
    public void onDetach() {
        this.resultListener = null;
        super.onDetach();
    }
}
