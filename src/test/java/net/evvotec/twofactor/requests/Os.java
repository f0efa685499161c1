package net.evvotec.twofactor.requests;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Plays the OS's part for tests and the launcher: a task of activities (started, paused, resumed,
 * finished, results handed back), the main looper run with the clock, and each enqueued
 * JobIntentService work item handed to RequestExecutorService.
 */
public final class Os {

    private static final List<ActivityController<? extends Activity>> task = new ArrayList<>();

    private Os() {
    }

    public static void reset() {
        task.clear();
        dropWork();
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

    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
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

    /** Runs the OS until the condition holds; fails after 20 s. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; screen: " + top());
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
