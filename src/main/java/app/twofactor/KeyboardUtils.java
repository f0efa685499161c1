/*
 * Shows or hides the soft keyboard for a view, and does nothing when the view is null.
 */
package app.twofactor;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtils {

    public static void setKeyboardVisible(View targetView, boolean show) {

        if (targetView == null) {
            return;
        }

        InputMethodManager inputMethodManager = (InputMethodManager)
            targetView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        if (show) {
            inputMethodManager.showSoftInput(targetView, InputMethodManager.SHOW_IMPLICIT);
        } else {
            // Hiding goes through the view's window token with no flags, so it closes the keyboard
            // for the whole window, not just this view.
            inputMethodManager.hideSoftInputFromWindow(targetView.getWindowToken(), 0);
        }
    }
}
