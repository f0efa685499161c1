package base;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import app.requests.RequestFragment;
import app.requests.Response;

import dialogs.AlertDialogs;
import dialogs.MessageBoxDialog;

/**
 * Base of the app's screens: holds the retained RequestFragment that runs the screen's requests,
 * hands their results to onRequestFinished and shows the app's alert dialogs by id.
 */
public abstract class BaseActivity extends AppCompatActivity
        implements RequestFragment.RequestListener, MessageBoxDialog.ResultListener {

    private static final String REQUEST_FRAGMENT_TAG = "request_fragment";

    protected abstract String getLogTag();

    /**
     * Attaches the request fragment, unless one survived from an earlier instance.
     */
    protected void setupBaseActivity() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.findFragmentByTag(REQUEST_FRAGMENT_TAG) == null) {
            fragmentManager.beginTransaction().add(new RequestFragment(), REQUEST_FRAGMENT_TAG).commitNow();
        }
    }

    public RequestFragment getRequestFragment() {
        return (RequestFragment) getSupportFragmentManager().findFragmentByTag(REQUEST_FRAGMENT_TAG);
    }

    /**
     * 1 network error, 2 no internet, 3 invalid code, 4 and 5 incorrect time, 6 notification
     * permission rationale.
     */
    public void showErrorDialog(int dialogId) {
        switch (dialogId) {
            case 1: AlertDialogs.createNetworkErrorDialog(this); break;
            case 2: AlertDialogs.createNoInternetDialog(this); break;
            case 3: AlertDialogs.createInvalidCodeDialog(this); break;
            case 4: AlertDialogs.createIncorrectTimestampDialog(this); break;
            case 5: AlertDialogs.createIncorrectTimestampDetailedDialog(this); break;
            case 6: AlertDialogs.createPostNotificationsDialog(this); break;
            default: break;
        }
    }

    /**
     * Code 5 means the request was not sent for want of a network.
     */
    public void onRequestFinished(int requestType, Response response) {
        if (response.getCode() == 5) {
            showErrorDialog(2);
        }
    }

    /**
     * Called with the id of the dialog whose OK was pressed.
     */
    public void requestPermissionAgain(int dialogId) {
    }

    @Override
    public void onStarted(int requestType) {
    }

    @Override
    public void onFinished(int requestType, Response response) {
        onRequestFinished(requestType, response);
    }

    @Override
    public void onProgress(int requestType, int progress) {
    }

    @Override
    public void onResult(int dialogId) {
        requestPermissionAgain(dialogId);
    }
}
