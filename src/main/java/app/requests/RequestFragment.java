/*
 * Retained fragment with no UI that runs one RequestTask at a time through RequestDispatcher,
 * shows an optional progress dialog, and relays start, progress and finish events to the host
 * activity, which must implement RequestListener. Because the instance survives activity
 * recreation, the running flag, the request type and any result that arrived while detached
 * outlive the activity, and onAttach replays them to the new listener. Results arrive through a
 * private ResultReceiver on the handler's thread. Cancelling marks that receiver so that late
 * results are dropped.
 */
package app.requests;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.KeyEvent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.twofactor.Diagnostics;

public class RequestFragment extends Fragment
{
	private static final String TAG = RequestFragment.class.getSimpleName();

	public interface RequestListener
	{
		void onStarted(int requestType);
		void onFinished(int requestType, Response response);
		void onProgress(int requestType, int progress);
	}

    /**
     * Id from RequestDispatcher for the current request. sendCancelRequest uses it to tell the
     * service which request to stop.
     */
    private int requestId;
	private int requestType;
	private boolean needProgressDialog;
	private int progressMessageId;
	private boolean requestRunning;
	private RequestListener listener;
	/**
	 * Holds a finished response that arrived while no listener was attached. onAttach delivers it
	 * once and then clears it.
	 */
	private Response pendingResponse;
    private ProgressDialog progressDialog;
	/**
	 * Bound to the looper of the thread that creates the fragment. Each receiver posts its
	 * callbacks there.
	 */
	private final Handler handler = new Handler();
	private RequestResultReceiver receiver;

	/**
	 * Passes cancelCurrent as true, so a request that is already running is cancelled and replaced
	 * by this one.
	 */
	public void startRequest(Context context, RequestTask request, int progressMessageId)
	{
		executeRequest(context, request, progressMessageId, true);
	}

	public void cancelRequest(Context context)
	{
		Diagnostics.traceWith(TAG, "cancelRequest()");
		if (requestRunning)
		{
			receiver.cancel(); // Ignore any results that may still occur
			receiver = null;
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            // The receiver is already marked cancelled at this point, so any result the service
            // still sends for this id is ignored.
            RequestDispatcher.sendCancelRequest(context, requestId);
			Diagnostics.traceWith(TAG, "cancelRequest() [set mIsRequestRunning to false]");
			requestRunning = false;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		if (requestRunning)
			showProgressDialogIfNeeded();
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// The cast throws ClassCastException if the host activity does not implement
		// RequestListener.
		listener = (RequestListener)activity;
		// A request still running across a recreation is reported as started again, so the new
		// activity learns that it is busy.
		if (requestRunning)
		{
			listener.onStarted(requestType);
		}
		else if (pendingResponse != null)
		{
			listener.onFinished(requestType, pendingResponse);
			pendingResponse = null;
		}
	}

	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		// Keeps this instance, and with it the running request's state and receiver, across
		// activity recreation.
		setRetainInstance(true);
	}

	@Override
	public void onDestroyView()
	{
		// With the listener cleared, onRequestFinished stores the response in pendingResponse
		// until the next onAttach.
		listener = null;
        // The dialog belongs to the old activity's window, so it is dismissed here.
        // onActivityCreated rebuilds it for the new activity through showProgressDialogIfNeeded.
        if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
		super.onDestroyView();
	}

	private void executeRequest(Context context, RequestTask request, int progressMessageId, boolean cancelCurrent)
	{
		Diagnostics.traceWith(TAG, "executeRequest() [mIsRequestRunning:" + requestRunning + "]");
		// If cancelCurrent were false while a request is running, the check below would fail and
		// the new request would not be started.
		if (requestRunning && cancelCurrent)
			cancelRequest(context);
		if (!requestRunning)
		{
			Diagnostics.traceWith(TAG, "executeRequest() [set mIsRequestRunning to true]");
			requestRunning = true;
			// A progressMessageId of -1 means run without a dialog. Any other value is used as the
			// message string resource.
			this.needProgressDialog = progressMessageId != -1;
			this.progressMessageId = progressMessageId;
            requestId = RequestDispatcher.nextRequestId();
			requestType = request.getType();
			// Each request gets a new receiver, so cancelling one never affects the results of the
			// next. The task's toString, its class name, is used only in trace output.
			receiver = new RequestResultReceiver(handler, request.toString());
            showProgressDialogIfNeeded();
            RequestDispatcher.sendExecuteRequest(context, requestId, request, receiver);
		}
	}

    private void onRequestFinished(Response response, String requestName)
	{
		Diagnostics.traceWith(TAG, "onRequestFinished() [requestName:" + requestName + "]");
		Diagnostics.traceWith(TAG, "onRequestFinished() [set mIsRequestRunning to false]");
		Diagnostics.traceWith(TAG, "onRequestFinished() [mProgressDialog:" + (progressDialog == null ? "null" : "exists, isShowing:" + progressDialog.isShowing()) + "]");

		if (progressDialog != null && progressDialog.isShowing())
		{
			progressDialog.dismiss();
			progressDialog = null;
		}

		// The flag is cleared before the listener is notified, so a listener can start a new
		// request from onFinished without cancelRequest sending a cancel for the one that just
		// finished.
		requestRunning = false;

		if (listener != null)
			listener.onFinished(requestType, response);
		else
			pendingResponse = response;
	}

	private void onRequestProgress(int progress)
	{
		if (listener != null)
			listener.onProgress(requestType, progress);
	}

	private void onRequestStarted()
	{
		if (listener != null)
			listener.onStarted(requestType);
	}

    private void showProgressDialogIfNeeded()
	{
		Diagnostics.traceWith(TAG, "showProgressDialogIfNeeded() [mNeedProgressDialog:" + needProgressDialog + ", mProgressDialog:" + (progressDialog == null ? "null" : "exists") + "]");

		FragmentActivity activity = getActivity();

		// Any existing dialog is dismissed first, so repeated calls, such as after a recreation,
		// do not leave two dialogs showing.
		if (progressDialog != null)
			progressDialog.dismiss();

		// With no attached activity no dialog is created. onActivityCreated calls this method
		// again once an activity is available.
		if (needProgressDialog && activity != null)
		{
			progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(getString(progressMessageId));
			progressDialog.setIndeterminate(true);
			// Because the dialog is not cancelable, back does not dismiss it. The key listener
			// also consumes the first press of the search key and returns false for every other
			// key.
			progressDialog.setCancelable(false);
			progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
            {
				@Override
				public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent)
				{
					return (keyCode == KeyEvent.KEYCODE_SEARCH && (keyEvent.getRepeatCount() == 0));
				}
			});
			progressDialog.show();
		}
	}

	private class RequestResultReceiver extends ResultReceiver
	{
		private final String requestName;
		private boolean cancelled;

		public RequestResultReceiver(Handler handler, String requestName)
		{
			super(handler);
			this.requestName = requestName;
		}

		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData)
		{
			Diagnostics.traceWith(TAG, "RequestResultReceiver::onReceiveResult() [mRequestName:" + requestName + ", mIsRequestCancelled:" + cancelled + ", resultCode:" + resultCode + "]");
			if (!cancelled)
			{
				// Result codes from the executor service: 1 means started, 2 means finished with
				// the Response under EXTRA_RESPONSE, and 3 means progress under EXTRA_PROGRESS.
				// Other codes are ignored.
				switch (resultCode)
				{
				case 1:
					onRequestStarted();
					break;
				case 2:
					Response response = (Response)resultData.getSerializable("EXTRA_RESPONSE");
                    onRequestFinished(response, requestName);
					break;
				case 3:
                    // A missing progress value reads as 0.
                    int progress = resultData.getInt("EXTRA_PROGRESS", 0);
					onRequestProgress(progress);
					break;
				default:
					// ignore
					break;
				}
			}
		}

		public void cancel()
		{
			Diagnostics.traceWith(TAG, "RequestResultReceiver::cancelRequest() [mRequestName:" + requestName + "]");
			// Only this flag is set. The service may still send results, and onReceiveResult drops
			// them.
			cancelled = true;
		}
	}
}
