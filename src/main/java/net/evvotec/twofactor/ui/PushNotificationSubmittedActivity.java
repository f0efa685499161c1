/*
 * Shows the final outcome of a push answer as a full-screen status page. Callers build the intent
 * through createIntent with an integer status, and showStatus maps 0 (allowed), 1 (denied), 2
 * (incorrect code) and 3 (expired) to a background color, an icon, a caption and a message. The
 * page finishes in onStop or when the close button is tapped, so once the user leaves it is not
 * kept to return to.
 */
package net.evvotec.twofactor.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import analytics.Analytics;

import base.BaseActivity;

import net.intermedia.verikey.R;

public class PushNotificationSubmittedActivity extends BaseActivity {

    private static final String TAG = PushNotificationSubmittedActivity.class.getSimpleName();

    private ImageView statusImage;
    private TextView stateCaption;
    private TextView stateMessage;

    @Override
    protected String getLogTag() {
        return TAG;
    }

    /**
     * The status goes under "notification_status", the same key showStatus reads back.
     */
    public static Intent createIntent(Context context, int notificationStatus) {
        Intent intent = new Intent(context, PushNotificationSubmittedActivity.class);
        intent.putExtra("notification_status", notificationStatus);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_push_notification_submitted);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setIcon(R.drawable.ic_actionbar_logo);

        setupBaseActivity();

        showStatus();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Finishing on stop means switching away or pressing home discards the page instead of
        // leaving it in the back stack.
        finish();
    }

    public void doCloseApp(View view) {
        finish();
    }

    private void showStatus() {
        statusImage = (ImageView)findViewById(R.id.status_image);
        stateCaption = (TextView)findViewById(R.id.notification_state_caption);
        stateMessage = (TextView)findViewById(R.id.notification_state_message);

        // A missing extra defaults to 0 and shows the allowed page; a value outside 0 to 3 matches
        // no case, so the layout's default image and text remain.
        switch (getIntent().getIntExtra("notification_status", 0)) {
            case 0:
                getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.allow_status_background));
                statusImage.setImageResource(R.drawable.ic_status_allowed);
                stateCaption.setText(R.string.notification_allowed_status_caption);
                stateMessage.setText(R.string.notification_allowed_status_message);
                break;
            case 1:
                getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.deny_status_background));
                statusImage.setImageResource(R.drawable.ic_status_denied);
                stateCaption.setText(R.string.notification_denied_status_caption);
                stateMessage.setText(R.string.notification_denied_status_message);
                break;
            case 2:
                getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.incorrect_code_status_background));
                statusImage.setImageResource(R.drawable.ic_status_warning);
                stateCaption.setText(R.string.notification_code_error_status_caption);
                stateMessage.setText(R.string.notification_code_error_status_message);
                break;
            case 3:
                getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.notification_expired_background));
                statusImage.setImageResource(R.drawable.ic_status_warning);
                stateCaption.setText(R.string.notification_expired_error_status_caption);
                stateMessage.setText(R.string.notification_expired_error_status_message);
                // Only the expired outcome logs an analytics event here.
                Analytics.logEvent("Push notification expired");
                break;
        }
    }
}
