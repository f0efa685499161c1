/*
 * Background request of type 2 that submits the verification code to TwoFactorClient to complete
 * registration. Success gives code 0. A RuntimeException is mapped by its message text to code 3
 * for a wrong code, 7 when the server finds the request's date header outside its tolerated range,
 * or 1 otherwise. An IOException gives code 1.
 */
package app.requests;

import app.keyexchange.TwoFactorClient;
import app.twofactor.Diagnostics;

import java.io.IOException;

public class SubmitCodeTask extends RequestTask {
    private static final String TAG = SubmitCodeTask.class.getSimpleName();
    private String code;

    public SubmitCodeTask(String code) {
        this.code = code;
    }

    @Override
    public int getType() {
        return 2;
    }

    @Override
    public Response doInBackground()
    {
        Diagnostics.traceWith(TAG, "execute() [submit code & register soft token]");
        try
        {
            TwoFactorClient.getInstance().verifyRegistration(code);
            return new Response(0);
        }
        catch (RuntimeException e) {
            e.printStackTrace();
            // The message checks run in order and each requires a non-null message. A null message
            // skips both checks and yields code 1.
            if (e.getMessage() != null && e.getMessage().contains("Invalid verification code")) {
                return new Response(3, e.getMessage());
            }
            if (e.getMessage() != null && e.getMessage().contains("'Date' or 'x-ts-date' header is not within tolerable range")) {
                return new Response(7, e.getMessage());
            }
            return new Response(1, e.getMessage());
        }
        catch (IOException e)
        {
            return new Response(1, e.getMessage());
        }
    }
}
