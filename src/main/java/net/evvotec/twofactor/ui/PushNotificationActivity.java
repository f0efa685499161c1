/*
 * Shows an incoming push approval request and sends the user's allow or deny answer to the server.
 * If PlatformCheck.supportsFeature() fails, onCreate hands off to the splash screen; otherwise it
 * builds the screen and runs initViews then handleIntent. onNewIntent runs the same two steps, and
 * both read the intent field, so that field must be set first. handleIntent may submit at once for
 * allow or deny actions fired from the notification. The server answer arrives in
 * onRequestFinished, which closes the screen, opens PushNotificationSubmittedActivity with status
 * 1 or 3, or shows the buttons again after error code 1.
 */
package net.evvotec.twofactor.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;

import analytics.Analytics;

import base.BaseActivity;

import model.NotificationAction;

import net.intermedia.verikey.R;

import app.requests.DataResponse;
import app.requests.NotificationResponseTask;
import app.requests.Response;

import app.twofactor.Diagnostics;
import app.twofactor.PlatformCheck;

public class PushNotificationActivity extends BaseActivity {

    private static final String TAG = PushNotificationActivity.class.getSimpleName();

    /**
     * The intent currently shown; onNewIntent replaces it, so initViews and handleIntent read the
     * newest notification's extras instead of getIntent().
     */
    private Intent intent;
    private TextView captionView;
    private EditText codeInput;
    private TextView enterCodeLabel;
    private Button allowButton;
    private Button denyButton;

    /**
     * Set by handleIntent from the "id" extra and sent with every allow or deny request.
     */
    private String notificationId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the check fails the method returns before setContentView, so no view field is ever
        // assigned on this path.
        if (!PlatformCheck.supportsFeature()) {
            startActivity(SplashScreenActivity.createIntent(this));
            finish();
            return;
        }

        setContentView(R.layout.activity_push_notification);
        getWindow().getDecorView().setBackgroundColor(Color.WHITE);

        intent = getIntent();
        Diagnostics.traceWith(TAG, "Creating push activity: " + intent.getStringExtra("id"));

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setIcon(R.drawable.ic_actionbar_logo);

        setupBaseActivity();

        initViews();
        handleIntent();
    }

    @Override
    protected String getLogTag() {
        return TAG;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Diagnostics.traceWith(TAG, "Creating push activity from new intent...");
        // Order matters: the field must hold the new intent before initViews and handleIntent read
        // its "desc", "id" and action.
        this.intent = intent; initViews(); handleIntent();
    }

    /**
     * cancelAll removes every notification this app has posted, not only the one being answered.
     */
    private void cancelAllNotifications() {
        NotificationManagerCompat.from(PushNotificationActivity.this).cancelAll();
    }

    private void handleIntent() {
        // String concatenation turns a missing "id" extra into the text "null" rather than a null
        // reference.
        notificationId = "" + intent.getStringExtra("id");

        // Allow and deny actions come from the notification itself and submit at once with an
        // empty code, because initViews has just cleared codeInput; any other action only shows
        // the screen.
        if ("notification_allow_action".equals(intent.getAction())) {
            doAllowNotification(null);
        } else if ("notification_deny_action".equals(intent.getAction())) {
            doDenyNotification(null);
        }
    }

    private void initViews() {
        // Runs for each new intent, so opening this screen clears the tray.
        cancelAllNotifications();

        captionView = (TextView)findViewById(R.id.caption_label);
        captionView.setText(intent.getStringExtra("desc"));

        enterCodeLabel = (TextView)findViewById(R.id.enter_code_label);

        codeInput = (EditText)findViewById(R.id.code_input);
        codeInput.setText("");

        allowButton = (Button)findViewById(R.id.button_allow);
        denyButton = (Button)findViewById(R.id.button_deny);

        // The buttons show for the open action. For the other actions they stay hidden unless a
        // request fails with code 1.
        if (!"notification_open_action".equals(intent.getAction())) {
            allowButton.setVisibility(View.GONE);
            denyButton.setVisibility(View.GONE);
        } else {
            allowButton.setVisibility(View.VISIBLE);
            denyButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sends the notification id and the typed code with the Allow action behind a progress dialog,
     * then logs an analytics event; handleIntent calls it with a null view.
     */
    public void doAllowNotification(View view) {
        ProgressDialogHelper.executeWithProgress(PushNotificationActivity.this, new NotificationResponseTask(notificationId, codeInput.getText().toString(), NotificationAction.Allow), R.string.progress_dialog_text);
        Analytics.logEvent("Allow pressed");
    }

    /**
     * Same as doAllowNotification but with the Deny action; the result also comes back through
     * onRequestFinished.
     */
    public void doDenyNotification(View view) {
        ProgressDialogHelper.executeWithProgress(PushNotificationActivity.this, new NotificationResponseTask(notificationId, codeInput.getText().toString(), NotificationAction.Deny), R.string.progress_dialog_text);
        Analytics.logEvent("Deny pressed");
    }

    @Override
    public void onRequestFinished(int requestType, Response response) {
        // The base class handles the response first; codes other than 0, 1 and 6 leave this screen
        // unchanged.
        super.onRequestFinished(requestType, response);
        Diagnostics.traceWith(TAG, "onRequestFinished()");
        // With code 0, only request type 5 is read as a push answer, and its data is cast to
        // DataResponse. Code 6 opens status 3, the expired screen.
        switch (response.getCode()) {
            case 0:
                if (requestType == 5) {
                    // An Allow answer just closes the screen with no status page, while Deny opens
                    // status 1, the denied page.
                    switch (((DataResponse)response).getData()) {
                        case Allow:
                            finish(); break;
                        case Deny:
                            startActivity(PushNotificationSubmittedActivity.createIntent(this, 1));
                            finish(); break;
                    }
                }
                break;
            // After error 1 both buttons are shown, so a request sent from a notification action
            // can be retried by hand.
            case 1:
                showErrorDialog(1);
                allowButton.setVisibility(View.VISIBLE);
                denyButton.setVisibility(View.VISIBLE);
                break;
            case 6:
                startActivity(PushNotificationSubmittedActivity.createIntent(PushNotificationActivity.this, 3));
                finish();
                break;
        }
    }
}
