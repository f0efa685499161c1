/*
 * Answers wearable requests on the "/otp-wear" path with a reply on the same path. The reply is
 * either the current TOTP code with the current second of the minute, or a status string when the
 * app or token isn't registered. Replies go to one cached node. When none is cached, the connected
 * nodes are fetched asynchronously, and the first one is cached and used. If no node is connected,
 * nothing is sent.
 */
package net.evvotec.twofactor.services;

import android.annotation.SuppressLint;
import android.util.Log;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import java.util.Calendar;
import java.util.List;

import app.keyexchange.TwoFactorClient;
import app.twofactor.AppPreferences;
import app.twofactor.LaunchMode;

public class WearListenerService extends WearableListenerService {

    private static final String TAG = WearListenerService.class.getSimpleName();

    /**
     * First connected node seen; only ever set to a non-null node from async callbacks and never
     * cleared, so later replies keep going to it.
     */
    private Node connectedNode;

    /**
     * Caches the first node on success; returning the task lets callers attach their own
     * listeners.
     */
    private Task<List<Node>> fetchConnectedNodes() {
        final Task<List<Node>> task = Wearable.getNodeClient(this).getConnectedNodes();
        task.addOnSuccessListener(new OnSuccessListener<List<Node>>() {
            @Override
            public void onSuccess(List<Node> nodes) {
                if (nodes.size() > 0) {
                    connectedNode = nodes.get(0);
                }
            }
        });
        return task;
    }

    @SuppressLint("DefaultLocale")
    private void sendCurrentOtp() {
        // With a code, the reply for second 7 and code 4321 is "7 004321".
        Integer otp = TwoFactorClient.getInstance().getTotpCode();
        if (otp == null) {
            sendOtp("token_not_registered");
        } else {
            // Current second of the minute followed by the zero-padded code
            sendOtp(String.format("%d %06d", Calendar.getInstance().get(Calendar.SECOND), otp));
        }
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        // Messages on any other path are ignored.
        if (messageEvent.getPath().equals("/otp-wear")) {
            Log.d(TAG, "Message from wearable received...");
            LaunchMode launchMode = AppPreferences.getLaunchMode();
            if (launchMode == LaunchMode.APPLICATION_LAUNCH_MODE_REGISTERED) {
                sendCurrentOtp();
            } else {
                sendOtp("app_not_registered");
            }
        }
    }

    private void sendOtp(final String data) {
        // Without a cached node, the reply waits for the node lookup and is dropped if the list is
        // empty or the task fails.
        if (connectedNode != null) {
            sendToNode(connectedNode, data);
        } else {
            fetchConnectedNodes().addOnSuccessListener(new OnSuccessListener<List<Node>>() {
                @Override
                public void onSuccess(List<Node> nodes) {
                    if (nodes.size() > 0) {
                        connectedNode = nodes.get(0);
                        sendToNode(connectedNode, data);
                    }
                }
            });
        }
    }

    private void sendToNode(Node node, String data) {
        if (node != null) {
            MessageClient sendClient = Wearable.getMessageClient(this);
            // The payload is the string's bytes in the platform default charset; the send result
            // isn't observed.
            sendClient.sendMessage(node.getId(), "/otp-wear", data.getBytes());
        }
    }
}
