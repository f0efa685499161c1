package net.evvotec.twofactor.services;

import android.annotation.SuppressLint;
import android.util.Log;

import b.a.a.a.e.d;
import b.a.a.a.e.g;

import com.google.android.gms.wearable.j;
import com.google.android.gms.wearable.k;
import com.google.android.gms.wearable.n;
import com.google.android.gms.wearable.o;

import java.util.Calendar;
import java.util.List;

import net.evvotec.twofactor.config.AppLaunchMode;
import net.evvotec.twofactor.config.LaunchMode;

/**
 * Answers "/otp-wear" messages from a paired device by sending back, on the same path, either the
 * current code or a status string.
 */
public class WearListenerService extends o {

    private static final String TAG = WearListenerService.class.getSimpleName();

    private k connectedNode;

    private g<List<k>> fetchConnectedNodes() {
        final g<List<k>> task = n.b(this).f();
        task.a(new d<List<k>>() {
            @Override
            public void a(List<k> nodes) {
                if (nodes.size() > 0) {
                    connectedNode = nodes.get(0);
                }
            }
        });
        return task;
    }

    @SuppressLint("DefaultLocale")
    private void sendCurrentOtp() {
        // Null means no token, reported as "token_not_registered" rather than a code.
        Integer otp = TokenStore.getInstance().getCurrentOtp();
        if (otp == null) {
            sendOtp("token_not_registered");
        } else {
            // Current second of the minute followed by the zero-padded code
            sendOtp(String.format("%d %06d", Calendar.getInstance().get(Calendar.SECOND), otp));
        }
    }

    @Override
    public void a(j messageEvent) {
        // Other paths are ignored.
        if (messageEvent.e().equals("/otp-wear")) {
            Log.d(TAG, "Message from wearable received...");
            LaunchMode launchMode = AppLaunchMode.getLaunchMode();
            if (launchMode == LaunchMode.APPLICATION_LAUNCH_MODE_REGISTERED) {
                sendCurrentOtp();
            } else {
                sendOtp("app_not_registered");
            }
        }
    }

    /**
     * Reuses the first node seen; with none cached, looks nodes up and replies only if one exists,
     * so an empty list drops the reply silently.
     */
    private void sendOtp(final String data) {
        if (connectedNode != null) {
            sendToNode(connectedNode, data);
        } else {
            // Two listeners run on this task: the one added in fetchConnectedNodes caches the
            // node, and this one also sends, so both assign the same node.
            fetchConnectedNodes().a(new d<List<k>>() {
                @Override
                public void a(List<k> nodes) {
                    if (nodes.size() > 0) {
                        connectedNode = nodes.get(0);
                        sendToNode(connectedNode, data);
                    }
                }
            });
        }
    }

    private void sendToNode(k node, String data) {
        if (node != null) {
            n sendClient = n.a(this);
            // Bytes use the platform default charset.
            sendClient.a(node.a(), "/otp-wear", data.getBytes());
        }
    }
}
