package net.evvotec.twofactor.services;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands for the watch that Play services' Wearable clients would reach (none answer under
 * Robolectric): keeps each reply that WearListenerService sends back on "/otp-wear".
 */
@Implements(WearListenerService.class)
public class WatchShadow {

    public static final List<String> REPLIES = new ArrayList<>();

    @Implementation
    protected void sendOtp(String data) {
        REPLIES.add(data);
    }
}
