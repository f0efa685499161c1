/*
 * A shared base for message dialogs. createArguments packs the id, texts and icon into a Bundle
 * under fixed keys that subclasses read back in onCreateDialog, and null strings are stored as
 * they are.
 */
package dialogs;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class MessageDialogBase extends DialogFragment {
    protected static Bundle createArguments(int dialogId, String title, String message, String posBtnText, String negBtnText, int iconResource) {
        Bundle args = new Bundle();
        args.putInt("dialog_id", dialogId);
        args.putString("title", title);
        args.putString("message", message);
        args.putString("pos_btn_text", posBtnText);
        args.putString("neg_btn_text", negBtnText);
        args.putInt("icon_resource", iconResource);
        return args;
    }
}
