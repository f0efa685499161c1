/*
 * Phone number entry screen: the user picks a country, types a number after a "+" and the country
 * code, and submits it to start device registration. Input filters accept only digits after the
 * first character and cap the digit count, while a PhoneNumberWatcher reports length so the next
 * button enables at six or more. Submitting saves the number and country, strips the code to get
 * the local number, runs a registration task and marks the app unregistered; success opens the
 * code entry screen. Extras from createIntent tell whether this is an initial registration.
 */
package net.evvotec.twofactor.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.requests.RegisterDeviceTask;
import app.requests.Response;

import app.text.TypefaceSpan;

import app.twofactor.AppPreferences;
import app.twofactor.Diagnostics;
import app.twofactor.LaunchMode;

import analytics.AnalyticsTracker;

import model.Country;

import base.BaseActivity;

import net.intermedia.verikey.R;
import net.evvotec.twofactor.AppManager;

import input.PhoneInputListener;
import input.PhoneNumberWatcher;

public class PhoneRegistrationActivity extends BaseActivity implements PhoneInputListener {

    private static final String TAG = PhoneRegistrationActivity.class.getSimpleName();

    private EditText countryField;
    private EditText phoneNumberField;
    private Button nextButton;
    private PhoneNumberWatcher phoneTextWatcher;

    /**
     * initialRegistration is passed on to SubmitCodeActivity after a successful result.
     */
    public static Intent createIntent(Context context, boolean initialRegistration, boolean reRegistration) {

        Intent intent = new Intent(context, PhoneRegistrationActivity.class);

        intent.putExtra("initial_registration", initialRegistration);
        intent.putExtra("re_registration", reRegistration);

        return intent;

    }

    @Override
    protected String getLogTag() {
        return TAG;
    }


    // request handlers

    public void doRegisterPhoneNumber(View view) {

        // The text is saved as shown, with "+", code, spaces and dashes.
        AppPreferences.setPhoneNumber(phoneNumberField.getText().toString());
        AppPreferences.setCountryIsoCode(AppManager.getCountry().getCountryIso());

        // Spaces and dashes are removed, then "+" and the code are cut off: "+44 7911-123456" with
        // code "44" gives "+447911123456", and substring(3) leaves "7911123456". Text shorter than
        // "+" plus the code makes substring throw.
        AppManager.setLocalPhoneNumber(phoneNumberField.getText().toString().replaceAll(" ", "").replaceAll("-", "").substring(AppManager.getCountry().getPhoneCode().length() + 1));
        // Launch mode goes to unregistered right after the task starts, so an open MainActivity
        // finishes on its next resume.
        ProgressDialogHelper.executeWithProgress(this, new RegisterDeviceTask(AppManager.getCountry().getPhoneCode(), AppManager.getLocalPhoneNumber()), R.string.progress_dialog_text);

        // set launch mode to LaunchMode.APPLICATION_LAUNCH_MODE_UNREGISTERED
        AppPreferences.setLaunchMode(LaunchMode.APPLICATION_LAUNCH_MODE_UNREGISTERED);

    }


    public void doSelectCountry(View view) {

        Diagnostics.traceWith(TAG, "Select country field clicked...");

        // Request code 0 is the one onActivityResult matches.
        startActivityForResult(SelectCountryActivity.createIntent(this), 0);

    }


    // callbacks

    @Override
    public void onPhoneLengthChanged(int length) {

        // enable next button
        this.nextButton.setEnabled(length >= 6);

    }

    @Override
    public void onRequestFinished(int requestType, Response response) {

        super.onRequestFinished(requestType, response);

        Diagnostics.traceWith(TAG, "onRequestFinished()");

        // Codes other than 0 and 1 fall through with no action.
        switch (response.getCode()) {

            case 1:
                // show error message
                showErrorDialog(1);
                break;

            case 0:

                // Defaults to true when the extra is missing.
                startActivity(SubmitCodeActivity.createIntent(this, getIntent().getBooleanExtra("initial_registration", true)));

                break;

        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only a confirmed pick from the country screen resets the field; a cancelled pick leaves
        // it as it was.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            countryField.setText(AppManager.getCountry().getCountryName());
            // The watcher is detached while the text is replaced, so it does not see the prefix
            // change, and the button is disabled directly below instead.
            phoneNumberField.removeTextChangedListener(phoneTextWatcher);
            // Replacing the whole text drops any digits typed for the previous country.
            phoneNumberField.setText("+" + AppManager.getCountry().getPhoneCode());
            // Cursor moves after the new prefix so typing continues the number.
            phoneNumberField.setSelection(phoneNumberField.getText().length());
            phoneNumberField.addTextChangedListener(phoneTextWatcher);
            nextButton.setEnabled(false);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_registration);


        // setup action bar
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(true);

        SpannableString actionBarTitle = new SpannableString(getString(R.string.registration_activity_caption));

        TypefaceSpan typefaceSpan = new TypefaceSpan(this, "DINOT-Medium.otf");
        actionBarTitle.setSpan(typefaceSpan, 0, actionBarTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        getSupportActionBar().setTitle(actionBarTitle);

        setupViews();
        setupBaseActivity();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The home/up arrow closes this screen.
        if (id == android.R.id.home) {

            finish();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onResume() {

        super.onResume();

        // MainActivity.onBackPressed sets this flag; clearing it here makes it act once, closing
        // this screen when the user backs out of the main screen.
        if (AppManager.isTestMode()) {

            AppManager.setTestMode(false);

            finish();

        }

        // While unregistered, the up arrow is hidden.
        if (AppPreferences.getLaunchMode() == LaunchMode.APPLICATION_LAUNCH_MODE_UNREGISTERED) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }

    }


    @Override
    protected void onStart() {

        super.onStart();

        AnalyticsTracker.trackScreen(this);

    }


    private void setupViews() {

        this.countryField = (EditText) findViewById(R.id.select_country_field);
        this.phoneNumberField = (EditText) findViewById(R.id.phone_number_field);
        this.nextButton = (Button) findViewById(R.id.next_button);

        phoneTextWatcher = new PhoneNumberWatcher(this);

        phoneNumberField.addTextChangedListener(phoneTextWatcher);
        // Done on the keyboard, or an Enter key press, submits only when the next button is
        // enabled; returning false otherwise leaves the event to default handling.
        phoneNumberField.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (nextButton.isEnabled()) {

                    // event is null for keyboard actions such as Done, hence the null check before
                    // reading it.
                    if ((actionId == EditorInfo.IME_ACTION_DONE) ||
                            ((event != null) && (event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {

                        doRegisterPhoneNumber(v);

                        return true;
                    }
                }

                return false;
            }
        });

        InputFilter doNotAcceptSpecialCharacters = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Walks the inserted characters: at position 0 anything is accepted so the "+" can
                // be typed, but after that one non-digit rejects the whole insertion, e.g. pasting
                // "12a" after the prefix inserts nothing.
                for (; start < end; start++) {
                    char currentCharacter = source.charAt(start);

                    if (dstart > 0 && !Character.isDigit(currentCharacter)) {
                        // character is not a digit, do not register typed character
                        return "";
                    }
                }
                // null keeps the inserted text unchanged.
                return null;
            }
        };


        InputFilter doLimitMaximumPhoneNumberLength = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {


                // Counts the digits already in the field, minus the span being replaced; e.g. "+44
                // 7911" holds 6 digits and typing at the end replaces nothing, so dlen is 6.
                int dlen = dest.toString().replaceAll("[\\D.]", "").length() - (dend - dstart); // Calculation of Destination Characters without any non-digit characters, minus the length of substring to be changed

                // Destination number character allowance
                final int limit = 16 - 1;
                // With a cap of 15 digits, 6 existing digits leave 9.
                int allowedSymbolLength = limit - dlen;

                // At or past the cap the insertion is dropped.
                if (allowedSymbolLength <= 0) {
                    return "";
                }

                // Counts all inserted characters, not only digits; if they fit the allowance, e.g.
                // 3 against 9, the input is kept.
                if (allowedSymbolLength >= end - start) {
                    return null;     // keep original
                }

                // Otherwise only the first allowedSymbolLength characters are kept; pasting 12
                // characters with 9 allowed keeps 9.
                final int allowedEnd = allowedSymbolLength + start;
                return source.subSequence(start, allowedEnd);
            }
        };

        // Filters run in array order, so the digit check sees the raw input before the length cap
        // trims it.
        phoneNumberField.setFilters(new InputFilter[]{doNotAcceptSpecialCharacters, doLimitMaximumPhoneNumberLength});


        Country country = AppManager.getCountry();

        // With no country chosen yet, the first entry of the loaded countries list becomes the
        // default, so countries must already be loaded.
        if (country == null) {
            // set default country
            AppManager.setCountry(AppManager.getCountries().getCountriesAsList().get(0));
            country = AppManager.getCountry();
        }

        this.countryField.setText(country.getCountryName());
        this.countryField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSelectCountry(v);
            }
        });

        // Pre-fills "+" and the country's phone code and places the cursor after it.
        this.phoneNumberField.setText("+" + country.getPhoneCode());
        this.phoneNumberField.setSelection(phoneNumberField.getText().length());

    }

}
