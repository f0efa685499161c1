package net.evvotec.twofactor.requests;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import app.keyexchange.TwoFactorClient;
import app.twofactor.AppPreferences;
import app.twofactor.LaunchMode;
import net.evvotec.twofactor.ui.MainActivity;
import net.evvotec.twofactor.ui.PhoneRegistrationActivity;
import net.evvotec.twofactor.ui.SplashScreenActivity;
import net.evvotec.twofactor.ui.SubmitCodeActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import net.evvotec.twofactor.AppManager;
import storage.SecureStorage;
import stubs.server.TwoFactorServer;

/**
 * Plays the OS's part for tests and the launcher: a task of activities (started, paused, resumed,
 * finished, results handed back), the main looper run with the clock, and each enqueued
 * JobIntentService work item handed to RequestExecutorService.
 */
public final class Os {

    private static final List<ActivityController<? extends Activity>> task = new ArrayList<>();

    private Os() {
    }

    /** A fresh device: no screens, no work, and the app's process-wide state cleared. */
    public static void reset() {
        task.clear();
        dropWork();
        try {
            java.lang.reflect.Field instance = TwoFactorClient.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        AppManager.setCountries(null, null, null, null);
        AppManager.setCountry(null);
        AppManager.setLocalPhoneNumber(null);
        AppManager.setTestMode(false);
    }

    /** The API server stand-in, running in this process. */
    public static TwoFactorServer server() {
        try {
            return TwoFactorServer.start();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the secure channel that the app's TwoFactorClient sets up with the stand-in. */
    public static void secureChannel() {
        server();
        TwoFactorClient.getInstance();
        waitFor(() -> new SecureStorage(RuntimeEnvironment.getApplication()).isSecured());
    }

    /** Registers the US number from the launcher on and returns the code screen that follows. */
    public static SubmitCodeActivity codeScreen(String localNumber) {
        server();
        AppPreferences.setLaunchMode(LaunchMode.APPLICATION_LAUNCH_MODE_UNREGISTERED);
        AppPreferences.setCountryIsoCode("US");
        start(SplashScreenActivity.createIntent(RuntimeEnvironment.getApplication()));
        waitForScreen(PhoneRegistrationActivity.class);
        secureChannel();
        type("phone_number_field", localNumber);
        click("next_button");
        return waitForScreen(SubmitCodeActivity.class);
    }

    /** Registers the US number through the app's screens and returns the main screen that follows. */
    public static MainActivity registered(String localNumber) {
        codeScreen(localNumber);
        type("submit_code_input", server().lastSmsCode("1" + localNumber));
        click("submit_code_button");
        return waitForScreen(MainActivity.class);
    }

    /** The RFC 6238 code (HMAC-SHA1, 30 s, 6 digits) of a hex seed at this moment of the clock. */
    public static String totp(String seedHex) {
        try {
            javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA1");
            mac.init(new javax.crypto.spec.SecretKeySpec(new java.math.BigInteger("10" + seedHex, 16).toByteArray(), 1, seedHex.length() / 2, "HmacSHA1"));
            byte[] hash = mac.doFinal(java.nio.ByteBuffer.allocate(8).putLong(System.currentTimeMillis() / 30000).array());
            int offset = hash[hash.length - 1] & 0xf;
            int binary = java.nio.ByteBuffer.wrap(hash, offset, 4).getInt() & 0x7fffffff;
            return String.format("%06d", binary % 1000000);
        } catch (java.security.GeneralSecurityException e) {
            throw new AssertionError(e);
        }
    }

    /** The activities of the task, bottom first. */
    public static List<Activity> task() {
        List<Activity> activities = new ArrayList<>();
        task.forEach(controller -> activities.add(controller.get()));
        return activities;
    }

    /** The message of the alert dialog that shows, or null. */
    public static String dialogMessage() {
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? String.valueOf(shadowOf(dialog).getMessage()) : null;
    }

    /** The visible view whose id name or text is the key, in the top screen. */
    public static View find(String key) {
        return find(top().getWindow().getDecorView(), key);
    }

    public static View find(View view, String key) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (key.equals(idName(view)) || view instanceof TextView && key.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), key);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static String idName(View view) {
        return view.getId() > 0 && (view.getId() >>> 24) == 0x7f ? view.getResources().getResourceEntryName(view.getId()) : "";
    }

    /** Taps the view (or the nearest parent that takes taps, or its list row) with that id name or text. */
    public static void click(String key) {
        View view = find(key);
        while (view != null && !view.hasOnClickListeners()) {
            if (view.getParent() instanceof android.widget.AdapterView) {
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                return;
            }
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        if (view == null || !view.isEnabled()) {
            throw new IllegalArgumentException("nothing to click (or disabled): " + key);
        }
        view.performClick();
    }

    /** Types the text at the end of the field with that id name. */
    public static void type(String key, String text) {
        ((EditText) find(key)).append(text);
    }

    public static void deliverWork() {
        List<Intent> work;
        synchronized (WorkQueueShadow.WORK) {
            work = new ArrayList<>(WorkQueueShadow.WORK);
            WorkQueueShadow.WORK.clear();
        }
        for (Intent intent : work) {
            Robolectric.buildService(RequestExecutorService.class).create().get().onHandleWork(intent);
        }
    }

    public static void dropWork() {
        synchronized (WorkQueueShadow.WORK) {
            WorkQueueShadow.WORK.clear();
        }
    }

    public static Activity top() {
        return task.isEmpty() ? null : task.get(task.size() - 1).get();
    }

    /** Recreates the top screen as a rotation does: state saved, destroyed and created again. */
    public static Activity recreate() {
        task.get(task.size() - 1).recreate();
        return top();
    }

    /** Starts the app's activity that the intent names; the system's own screens are not played. */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
        if (intent.getComponent() == null) {
            return null;
        }
        Class<? extends Activity> type;
        try {
            type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
        int flags = intent.getFlags();
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!task.isEmpty()) {
                remove(task.size() - 1);
            }
        } else if ((flags & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)) != 0) {
            int found = -1;
            for (int i = 0; i < task.size(); i++) {
                if (type.isInstance(task.get(i).get())) {
                    found = i;
                }
            }
            if (found >= 0 && ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 || found == task.size() - 1)) {
                while (task.size() - 1 > found) {
                    remove(task.size() - 1);
                }
                if ((flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                    task.get(found).newIntent(intent).resume();
                    return top();
                }
                remove(found);
            }
        }
        if (!task.isEmpty()) {
            task.get(task.size() - 1).pause();
        }
        task.add(Robolectric.buildActivity(type, intent).setup());
        return top();
    }

    /** Destroys the activity at that place in the task; a removed top hands on to the next. */
    private static void remove(int index) {
        ActivityController<? extends Activity> controller = task.remove(index);
        if (index == task.size()) {
            controller.pause();
        }
        controller.stop().destroy();
        if (index == task.size() && !task.isEmpty()) {
            ShadowActivity finished = shadowOf(controller.get());
            if (finished.getResultCode() != Activity.RESULT_CANCELED) {
                shadowOf(top()).receiveResult(controller.get().getIntent(), finished.getResultCode(), finished.getResultIntent());
            }
            task.get(task.size() - 1).resume();
        }
    }

    /** One round of the OS: work, 50 ms of the main looper, started and finished activities. */
    public static void step() {
        deliverWork();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            start(next);
        }
        for (int i = task.size() - 1; i >= 0; i--) {
            if (i < task.size() && task.get(i).get().isFinishing()) {
                remove(i);
            }
        }
    }

    /** Runs the OS for about that many seconds of real time (20 rounds a second). */
    public static void run(int seconds) {
        for (int i = 0; i < seconds * 20; i++) {
            step();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Gives the app a channel key that the stand-in doesn't share, so it refuses every request. */
    public static void breakChannelKey() {
        SecureStorage storage = new SecureStorage(RuntimeEnvironment.getApplication());
        storage.setSecureChannel(storage.getSaasId(), "00112233445566778899aabbccddeeff00112233445566778899aabbccddeeff");
    }

    /** Runs the OS until the condition holds; fails after 20 s. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; screen: " + top() + ", dialog: " + dialogMessage()
                        + ", toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            }
            step();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the OS until the top screen is of that type, and returns it. */
    public static <T extends Activity> T waitForScreen(Class<T> type) {
        waitFor(() -> type.isInstance(top()));
        return type.cast(top());
    }
}
