/*
 * Replaces ResultReceiver.send under Robolectric: it reads the receiver's private mHandler by
 * reflection and calls the protected onReceiveResult with the same code and bundle, either posted
 * to that handler or directly.
 */
package net.evvotec.twofactor.requests;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Delivers a ResultReceiver's results on its handler's thread, as Android does (Robolectric's own
 * shadow calls onReceiveResult on the sending thread).
 */
@Implements(ResultReceiver.class)
public class ResultReceiverShadow {

    @RealObject
    private ResultReceiver realReceiver;

    @Implementation
    protected void send(int resultCode, Bundle resultData) {
        Handler handler = ReflectionHelpers.getField(realReceiver, "mHandler");
        Runnable deliver = () -> ReflectionHelpers.callInstanceMethod(realReceiver, "onReceiveResult",
                ClassParameter.from(int.class, resultCode), ClassParameter.from(Bundle.class, resultData));
        // A receiver built without a handler has a null mHandler, so its result is delivered
        // synchronously on the sending thread instead.
        if (handler != null) {
            handler.post(deliver);
        } else {
            deliver.run();
        }
    }
}
