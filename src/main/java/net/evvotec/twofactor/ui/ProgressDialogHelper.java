package net.evvotec.twofactor.ui;

import app.requests.RequestTask;

import base.BaseActivity;

/**
 * Runs a request through the activity's RequestFragment, which shows the given progress message
 * until the result arrives.
 */
public class ProgressDialogHelper {

    public static void executeWithProgress(BaseActivity activity, RequestTask task, int progressMessageId) {
        activity.getRequestFragment().startRequest(activity, task, progressMessageId);
    }
}
