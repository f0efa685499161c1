/*
 * Runs network requests in the background. startRequest enqueues an intent as JobIntentService
 * work, and onHandleWork then either submits the request to a two-thread pool or cancels a pending
 * request by its id. Each submitted request is tracked in a shared id-to-task map guarded by a
 * lock on that map. A task reports its start and finish to its ResultReceiver, removes itself from
 * the map, and stops the service once the map is empty. executeRequest can also be called
 * directly, and it does not run the request while offline.
 */
package net.evvotec.twofactor.requests;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.SparseArray;

import androidx.core.app.JobIntentService;

import app.requests.Response;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.intermedia.verikey.R;
import net.evvotec.twofactor.AppManager;

import app.twofactor.Diagnostics;

import app.network.NetworkState;

public class RequestExecutorService extends JobIntentService {
    private static final String TAG = RequestExecutorService.class.getSimpleName();

    /**
     * Derived from the class's canonical name, so every enqueue uses the same job id, as
     * JobIntentService requires for work of one service.
     */
    private static final int REQUEST_JOB_ID = RequestExecutorService.class.getCanonicalName().hashCode();

    public static void startRequest(Context context, Intent intent) {
        if (context != null) {
            JobIntentService.enqueueWork(context, RequestExecutorService.class, REQUEST_JOB_ID, intent);
        }
    }

    /**
     * Runs the request on the calling thread when online. When offline it returns code 5 with the
     * localized no-internet message, and the request is never run.
     */
    public static Response executeRequest(app.requests.RequestTask request) {
        Response response;
        if (NetworkState.isOnline()) {
            response = request.doInBackground();
        } else {
            // Code 5: no network connection
            response = new Response(5, AppManager.getAppContext().getString(R.string.no_internet_dialog_message));
        }

        Diagnostics.traceWith(TAG, "executeRequest() [request:" + request.toString() + ", response:" + response.getCode() + "]");
        return response;
    }

    private final ExecutorService mExecutor;
    private final SparseArray<RequestTask> mPendingRequests;

    public RequestExecutorService() {
        super();

        // At most two requests run at once; further submissions wait in the pool's queue.
        mExecutor = Executors.newFixedThreadPool(2);
        mPendingRequests = new SparseArray<>();
    }

    private static void sendResult(ResultReceiver receiver, int resultCode, Bundle data) {
        if (receiver != null) {
            receiver.send(resultCode, data);
        }
    }

    @Override
    protected void onHandleWork(Intent intent) {
        final String action = intent.getAction();

        // An intent without an id uses -1 as its map key.
        final int requestId = intent.getIntExtra("EXTRA_REQUEST_ID", -1);
        if ("ACTION_EXECUTE_REQUEST".equals(action)) {

            // A missing request throws after the work was dequeued, so its receiver never gets a
            // status.
            app.requests.RequestTask request = (app.requests.RequestTask) intent.getSerializableExtra("EXTRA_REQUEST");
            ResultReceiver receiver = intent.getParcelableExtra("EXTRA_REQUEST_STATUS_RECEIVER");
            if (request != null) {
                request.setReceiver(receiver);
            } else {
                throw new IllegalArgumentException("Missed request");
            }

            RequestTask task = new RequestTask(requestId, request, receiver);

            synchronized (mPendingRequests) {
                mPendingRequests.append(requestId, task);
            }
            mExecutor.submit(task);
        } else if ("ACTION_CANCEL_REQUEST".equals(action)) {
            // Read under the same lock as the writes; a finished or unknown id does nothing.
            RequestTask task;
            synchronized (mPendingRequests) {
                task = mPendingRequests.get(requestId);
            }
            if (task != null) {
                task.cancel();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Requests already submitted still run to their end; the pool's threads then stop.
        mExecutor.shutdown();
        super.onDestroy();
    }

    private class RequestTask implements Runnable {

        private final int requestId;
        private final app.requests.RequestTask request;
        private final ResultReceiver receiver;

        public RequestTask(int requestId, app.requests.RequestTask request, ResultReceiver receiver) {
            this.requestId = requestId;
            this.request = request;
            this.receiver = receiver;
        }

        /**
         * Removal and the emptiness check share the lock that onHandleWork uses, so the check sees
         * a consistent map; the last task to finish stops the service.
         */
        private void finishRequest() {
            synchronized (mPendingRequests) {
                mPendingRequests.remove(requestId);
                if (mPendingRequests.size() == 0) {
                    stopSelf();
                }
            }
        }

        /**
         * Only signals the request; the task stays in the map until its run completes.
         */
        public void cancel() {
            request.cancel();
        }

        @Override
        public void run() {
            // 1: request started
            sendResult(receiver, 1, Bundle.EMPTY);

            Bundle bundle = new Bundle();
            Response response = executeRequest(request);
            bundle.putSerializable("EXTRA_RESPONSE", response);

            // 2: request finished, response attached
            sendResult(receiver, 2, bundle);

            finishRequest();
        }
    }
}
