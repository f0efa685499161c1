/*
 * Exercises the request pipeline under Robolectric: a code submission with no active network,
 * cancelling a submission while its progress dialog shows, the executor service's worker threads
 * ending with the service, a task whose request fails, and the nonce sent by requestWithNonce.
 * Each test drives the app from the submit-code screen or calls the request classes directly, then
 * checks the visible dialog or the recorded seed and nonce. ThreadRecordingTask passes the thread
 * it ran on to the test thread through a static volatile field, so the test can join that thread.
 */
package net.evvotec.twofactor.requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import app.requests.RequestDispatcher;
import app.requests.RequestTask;
import app.requests.Response;
import app.requests.SubmitCodeTask;
import app.twofactor.ApiClient;
import net.evvotec.twofactor.services.model.ApplicationPushNotificationRequest;
import net.evvotec.twofactor.ui.SubmitCodeActivity;
import net.intermedia.verikey.R;
import storage.SecureStorage;

public class RequestsTest extends AppTest {

    @Test
    public void offlineRequestIsNotSentAndShowsTheNoInternetDialog() {
        Os.codeScreen("5550121");
        // With no active network the connectivity check finds nothing, so the submission must stop
        // and show the no-internet dialog before any request is sent.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Os.type("submit_code_input", Os.server().lastSmsCode("15550121"));
        Os.click("submit_code_button");
        Os.waitFor(() -> app.getString(R.string.no_internet_dialog_message).equals(Os.dialogMessage()));
        // No seed for the number proves the correct code was never verified.
        assertNull(Os.server().totpSeed("15550121"));
    }

    @Test
    public void progressShowsUntilCancelAndTheCancelledResultIsDropped() {
        SubmitCodeActivity screen = Os.codeScreen("5550122");
        Os.type("submit_code_input", "999999");
        Os.click("submit_code_button");
        // The submit click must have opened a ProgressDialog; if another dialog came last, the
        // cast fails the test.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // Cancel while the request is still pending, then let queued work run, so a late result
        // would have had its chance to arrive.
        screen.getRequestFragment().cancelRequest(screen);
        Os.run(2);
        // The progress dialog is closed and no newer dialog replaced it, so the cancelled
        // request's result never reached the screen.
        assertTrue(!progress.isShowing() && ShadowDialog.getLatestDialog() == progress);
    }

    /** A request that keeps the thread it ran on. */
    static class ThreadRecordingTask extends RequestTask {
        /**
         * volatile so that the write made on the executor thread is seen by the test thread
         * polling it.
         */
        static volatile Thread ranOn;

        @Override
        public Response doInBackground() {
            ranOn = Thread.currentThread();
            // A fixed response; the test only cares which thread produced it.
            return new Response(0, "");
        }

        @Override
        public int getType() {
            return 0;
        }
    }

    @Test
    public void theRequestThreadsEndWithTheService() throws InterruptedException {
        // The request is enqueued as JobIntentService work, which WorkQueueShadow records in WORK
        // instead of running.
        RequestDispatcher.sendExecuteRequest(app, RequestDispatcher.nextRequestId(), new ThreadRecordingTask(), null);
        ServiceController<RequestExecutorService> service = Robolectric.buildService(RequestExecutorService.class).create();
        // Hands the first recorded intent to the service by hand, as the OS would, and removes it
        // from the shared list.
        service.get().onHandleWork(WorkQueueShadow.WORK.remove(0));
        Os.waitFor(() -> ThreadRecordingTask.ranOn != null);
        // Destroying the service must stop its worker threads; join waits up to five seconds for
        // the recorded thread before asserting it has ended.
        service.destroy();
        ThreadRecordingTask.ranOn.join(5000);
        assertFalse(ThreadRecordingTask.ranOn.isAlive());
    }

    @Test
    public void aRequestTheStandInRefusesIsAnError() {
        Os.codeScreen("5550123");
        Os.breakChannelKey();
        // The SMS code is correct, yet after breakChannelKey doInBackground returns a Response
        // with code 1 rather than throwing.
        assertEquals(1, new SubmitCodeTask(Os.server().lastSmsCode("15550123")).doInBackground().getCode());
    }

    @Test
    public void requestWithNonceCarriesTheServerCodeOfTheNonceRound() throws Exception {
        Os.secureChannel();
        new ApiClient(app, new SecureStorage(app)).requestWithNonce("POST", "/mobile/application",
                new ApplicationPushNotificationRequest("token-1"), null, (code, message) -> {
                    throw new AssertionError(code);
                });
        // The nonce must be 36 hex digits or dashes, an underscore, a decimal number, a pipe and
        // 32 hex digits; the error callback throws, so any failure ends the test.
        assertTrue(Os.server().lastNonce().matches("[0-9a-f-]{36}_\\d+\\|[0-9a-f]{32}"));
    }
}
