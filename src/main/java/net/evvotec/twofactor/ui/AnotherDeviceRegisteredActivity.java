/*
 * Screen shown when the phone number is registered on another device: it displays the stored
 * number and lets the user register this device again. The button handler runs a registration task
 * behind a progress dialog and marks the app unregistered. The shared request callback then opens
 * the code entry screen on code 0 or shows error dialog 1 on code 1.
 */
package net.evvotec.twofactor.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.requests.RegisterDeviceTask;
import app.requests.Response;

import app.twofactor.AppPreferences;
import app.twofactor.Diagnostics;
import app.twofactor.LaunchMode;

import base.BaseActivity;

import net.intermedia.verikey.R;
import net.evvotec.twofactor.AppManager;

public class AnotherDeviceRegisteredActivity extends BaseActivity {

    private static final String TAG = AnotherDeviceRegisteredActivity.class.getSimpleName();

    private TextView messageView;

    public static Intent createIntent(Context context) {
        return new Intent(context, AnotherDeviceRegisteredActivity.class);
    }

    @Override
    protected String getLogTag() {
        return TAG;
    }


    /**
     * Reads the country phone code and local number held by AppManager, so both must be set before
     * this runs, as PhoneRegistrationActivity does when submitting.
     */
    public void doRegisterCurrentPhoneNumber(View view) {

        ProgressDialogHelper.executeWithProgress(this, new RegisterDeviceTask(AppManager.getCountry().getPhoneCode(), AppManager.getLocalPhoneNumber()), R.string.progress_dialog_text);

        // set launch mode to LaunchMode.APPLICATION_LAUNCH_MODE_UNREGISTERED
        AppPreferences.setLaunchMode(LaunchMode.APPLICATION_LAUNCH_MODE_UNREGISTERED);

    }


    @Override
    public void onRequestFinished(int requestType, Response response) {

        // BaseActivity handles the result first, then the codes below are checked.
        super.onRequestFinished(requestType, response);

        Diagnostics.traceWith(TAG, "onRequestFinished()");

        switch (response.getCode()) {

            case 1:
                // show error message
                showErrorDialog(1);
                break;

            case 0:

                // false is the initial-registration flag, which PhoneRegistrationActivity instead
                // takes from its "initial_registration" extra.
                startActivity(SubmitCodeActivity.createIntent(this, false));
                break;

            // All other codes are ignored here.
            default:
                break;

        }

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_another_device_registered);

        // setup action bar
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setIcon(R.drawable.ic_actionbar_logo);

        // load the message containing registered phone number
        messageView = (TextView) findViewById(R.id.notification_state_message);
        // The stored phone number fills the placeholder in the message format string.
        messageView.setText(String.format(getString(R.string.another_device_registered_text), AppPreferences.getPhoneNumber()));

        setupBaseActivity();

    }

}
