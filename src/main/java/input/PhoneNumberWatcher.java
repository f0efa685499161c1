/*
 * Adapts TextWatcher to PhoneInputListener; only afterTextChanged acts, and the two earlier
 * callbacks do nothing.
 */
package input;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Reports the phone number's length to its listener after every edit.
 */
public class PhoneNumberWatcher implements TextWatcher {

    private final PhoneInputListener listener;

    public PhoneNumberWatcher(PhoneInputListener listener) {
        this.listener = listener;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable s) {
        // The length counts every character in the field, including any spaces or signs.
        listener.onPhoneLengthChanged(s.length());
    }
}
