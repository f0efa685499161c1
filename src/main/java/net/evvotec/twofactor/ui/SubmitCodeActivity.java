/*
 * Collects the verification code sent to the user's phone and submits it, with an option to
 * resend. The label shows the stored phone number. The submit button is enabled only while the
 * code field has text, and the keyboard's done or enter key submits only while the button is
 * enabled. Submit and resend both run behind a progress dialog and report to onRequestFinished. A
 * submit success (code 0 with type 2), or code 2 for any request, marks the app registered and
 * opens the main screen; codes 1 and 3 show error dialogs and keep the user here to retry.
 */
package net.evvotec.twofactor.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import base.BaseActivity;

import net.intermedia.verikey.R;
import net.evvotec.twofactor.AppManager;

import app.requests.RegisterDeviceTask;
import app.requests.Response;
import app.requests.SubmitCodeTask;

import app.text.TypefaceSpan;

import app.twofactor.AppPreferences;
import app.twofactor.Diagnostics;
import app.twofactor.KeyboardUtils;
import app.twofactor.LaunchMode;

public class SubmitCodeActivity extends BaseActivity {

    private static final String TAG = SubmitCodeActivity.class.getSimpleName();

    private TextView submitCodeLabel;
    private EditText codeInput;
    private Button submitButton;

    /* ---------------------------------------------------------------------------------------------
        Base Activity Override Methods
     ---------------------------------------------------------------------------------------------*/

    @Override
    protected String getLogTag() {
        return TAG;
    }

    /* ---------------------------------------------------------------------------------------------
        Factory Methods
     ---------------------------------------------------------------------------------------------*/

    public static Intent createIntent(Context context, boolean initialRegistration) {
        Intent intent = new Intent(context, SubmitCodeActivity.class);
        // navigateToMain reads this extra with a default of true and passes its negation to
        // MainActivity.
        intent.putExtra("initial_registration", initialRegistration);
        return intent;
    }

    /* ---------------------------------------------------------------------------------------------
        Init Methods
     ---------------------------------------------------------------------------------------------*/

    private void initViews() {
        submitCodeLabel = (TextView)findViewById(R.id.submit_code_label);
        // The stored phone number fills the placeholder in the submit_code_label string.
        submitCodeLabel.setText(String.format(getString(R.string.submit_code_label), AppPreferences.getPhoneNumber()));

        codeInput = (EditText)findViewById(R.id.submit_code_input);
        submitButton = (Button)findViewById(R.id.submit_code_button);

        codeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Accepts either the IME done action or a hardware Enter key-down; event is null
                // for plain IME actions, hence the null check. Returning true consumes the key so
                // it is not handled twice.
                if (submitButton.isEnabled() && (actionId == EditorInfo.IME_ACTION_DONE
                        || event != null
                        && event.getAction() == KeyEvent.ACTION_DOWN
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    doSubmitCode(v); return true;
                }
                return false;
            }
        });

        codeInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The button follows the text length: typing "1" enables it, deleting back to ""
                // disables it.
                submitButton.setEnabled(s.length() > 0);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {}
        });

    }
    /* ---------------------------------------------------------------------------------------------
        Navigation Methods
     ---------------------------------------------------------------------------------------------*/

    private void navigateToMain(boolean initialRegistration) {
        // Stored before MainActivity starts, so later launches of the splash screen route straight
        // to the main screen.
        AppPreferences.setLaunchMode(LaunchMode.APPLICATION_LAUNCH_MODE_REGISTERED);
        AppPreferences.setRegistrationVersion(28);
        // The first flag is passed through; the second is true only when this screen was opened
        // with initial_registration false.
        startActivity(MainActivity.createIntent(SubmitCodeActivity.this, initialRegistration, !getIntent().getBooleanExtra("initial_registration", true))); finish();
    }

    /* ---------------------------------------------------------------------------------------------
        Click Listeners
     ---------------------------------------------------------------------------------------------*/

    public void doResendCode(View view) {
        // Resending needs AppManager to hold a country and a local number, which the splash task
        // or registration screen sets; a null country throws here.
        ProgressDialogHelper.executeWithProgress(SubmitCodeActivity.this, new RegisterDeviceTask(AppManager.getCountry().getPhoneCode(), AppManager.getLocalPhoneNumber()), R.string.progress_dialog_text);
    }

    public void doSubmitCode(View view) {
        // The code is sent exactly as typed, with no trimming.
        ProgressDialogHelper.executeWithProgress(SubmitCodeActivity.this, new SubmitCodeTask(codeInput.getText().toString()), R.string.progress_dialog_text);
    }

    /* ---------------------------------------------------------------------------------------------
        Request Finished Methods & Data
    ---------------------------------------------------------------------------------------------*/

    @Override
    public void onRequestFinished(int requestType, Response response) {
        super.onRequestFinished(requestType, response);
        Diagnostics.traceWith(TAG, "onRequestFinished()");
        // With code 0, request type 1 is the resend answer (toast) and type 2 the submit answer.
        // Code 2 goes to the main screen with false, whatever the request type.
        switch (response.getCode()) {
            case 0:
                if (requestType == 1) {
                    Toast.makeText(SubmitCodeActivity.this, R.string.code_resent_message, Toast.LENGTH_SHORT).show();
                } else if (requestType == 2) {
                    navigateToMain(true);
                }
                break;
            case 1:
                // Error dialogs leave the screen open with the code still in the field, so the
                // user can edit and resubmit.
                showErrorDialog(1); break;
            case 2:
                navigateToMain(false); break;
            case 3:
                showErrorDialog(3); break;
        }
    }

    /* ---------------------------------------------------------------------------------------------
        Activity Lifecycle Methods
     ---------------------------------------------------------------------------------------------*/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_submit_code);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(true);

        SpannableString caption = new SpannableString(getString(R.string.verification_activity_caption));
        caption.setSpan(new TypefaceSpan(this, "DINOT-Medium.otf"), 0, caption.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        getSupportActionBar().setTitle(caption); getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        initViews();
        setupBaseActivity();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hides the soft keyboard whenever the screen loses focus, including when navigateToMain
        // starts the next screen.
        KeyboardUtils.setKeyboardVisible(codeInput, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up navigation finishes this screen, returning to the phone registration step that
            // opened it.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
