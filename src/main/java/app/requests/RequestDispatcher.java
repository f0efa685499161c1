/*
 * Builds intents that ask RequestExecutorService to run or cancel a RequestTask, keyed by an id
 * from a process-wide counter. The execute intent carries the id, the serializable task and the
 * ResultReceiver that gets status updates. The cancel intent carries only the id, which must match
 * the one used to start the request.
 */
package app.requests;

import android.content.Context;
import android.content.Intent;
import android.os.ResultReceiver;

import java.util.concurrent.atomic.AtomicInteger;

import net.evvotec.twofactor.requests.RequestExecutorService;

public class RequestDispatcher
{
    private static final AtomicInteger requestIds = new AtomicInteger();

    public static int nextRequestId()
    {
        // getAndIncrement gives each caller a distinct id starting at 0, even when called from
        // several threads.
        return requestIds.getAndIncrement();
    }
    public static void sendExecuteRequest(Context ctx, int id, RequestTask request, ResultReceiver receiver)
    {
        Intent intent = new Intent("ACTION_EXECUTE_REQUEST");
        intent.putExtra("EXTRA_REQUEST_ID", id);
        intent.putExtra("EXTRA_REQUEST", request);
        intent.putExtra("EXTRA_REQUEST_STATUS_RECEIVER", receiver);
        RequestExecutorService.startRequest(ctx, intent);
    }

    public static void sendCancelRequest(Context ctx, int id)
    {
        Intent intent = new Intent("ACTION_CANCEL_REQUEST");
        intent.putExtra("EXTRA_REQUEST_ID", id);
        RequestExecutorService.startRequest(ctx, intent);
    }
}
