package input;

/**
 * Told the length of the phone number field's text after each change.
 */
public interface PhoneInputListener {
    void onPhoneLengthChanged(int length);
}
