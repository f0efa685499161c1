/*
 * Drives the app by hand from a console: main runs this class as a single JUnit test so
 * Robolectric builds the device, and run starts the launcher activity, then loops reading a
 * command, applying it through Os, running the OS for a second and printing the screen again.
 * print walks the top activity's view tree with describe and describeRow, then adds the latest
 * dialog, every posted notification and any new toast. Os holds the task of activities, so each
 * command acts on whatever Os.top returns at that moment.
 */
package net.evvotec.twofactor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import com.google.firebase.messaging.RemoteMessage;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import net.evvotec.twofactor.gcm.GcmIntentService;
import net.evvotec.twofactor.requests.Os;
import net.evvotec.twofactor.requests.ResultReceiverShadow;
import net.evvotec.twofactor.requests.WorkQueueShadow;

/**
 * Starts the app under Robolectric as a phone would: the real Application, the manifest's launcher
 * activity, and the OS's part (Os). Prints the screen that shows, then reads commands from the
 * console: click ID|TEXT, type ID TEXT, clear ID, ok, menu ID, back, relaunch, push, notification Allow|Deny|open, wait SECONDS, quit.
 * Not part of the test run: `bash build/launch.sh` (see README).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WorkQueueShadow.class, ResultReceiverShadow.class})
public class Launcher {

    public static void main(String[] args) {
        // Running the class through JUnitCore is what gives the Robolectric runner and the shadows
        // a device; calling run directly would have none.
        Result result = JUnitCore.runClasses(Launcher.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        // Exit status is 0 only when the run passed, so a script can tell a crash from quit.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    // The last toast printed, kept so the same toast object isn't printed again on every later
    // screen.
    private CharSequence lastToast;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Os.start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        print();
        // Two seconds of the OS let the first screen's work and any screen it starts settle before
        // the second print.
        Os.run(2);
        print();
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        // prompt always returns true; it sits in the condition only to print the prompt before
        // each read. End of input or quit ends the loop.
        while (prompt() && (line = console.readLine()) != null && !line.trim().equals("quit")) {
            try {
                // At most three words: the last keeps its spaces, e.g. "type phone_number_field
                // 555 0161" types "555 0161".
                command(line.trim().split("\\s+", 3));
                Os.run(1);
            } catch (RuntimeException | java.io.IOException e) {
                System.out.println("! " + e);
            }
            print();
        }
    }

    private boolean prompt() {
        System.out.print("> ");
        System.out.flush();
        return true;
    }

    private ShadowNotificationManager notificationManager() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private void command(String[] words) throws java.io.IOException {
        Activity activity = Os.top();
        Application app = RuntimeEnvironment.getApplication();
        switch (words[0]) {
            case "click":
                // The words after click are joined back, so a button text with a space, e.g.
                // "click Sign in", still matches.
                Os.click(String.join(" ", java.util.Arrays.copyOfRange(words, 1, words.length)));
                break;
            case "type":
                Os.type(words[1], words.length > 2 ? words[2] : "");
                break;
            case "clear":
                ((EditText) Os.find(words[1])).setText("");
                break;
            case "ok":
                // Presses the positive button of the latest alert dialog, whether or not it still
                // shows.
                ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                break;
            case "menu":
                // The id name is resolved against the activity's package, so menu takes resource
                // names, not numbers.
                shadowOf(activity).clickMenuItem(activity.getResources().getIdentifier(words[1], "id", activity.getPackageName()));
                break;
            case "relaunch":
                Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
                // CLEAR_TASK makes Os.start destroy every screen in the task before the launcher
                // activity starts afresh.
                Os.start(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                break;
            case "push":
                Bundle data = new Bundle();
                // Fetches a JSON object from the /fcm path of api_host and turns each member into
                // a string extra, as an FCM data payload arrives.
                try (java.io.InputStream in = new java.net.URL(app.getString(net.intermedia.verikey.R.string.api_host) + "/fcm").openStream()) {
                    com.google.gson.JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject()
                            .entrySet().forEach(e -> data.putString(e.getKey(), e.getValue().getAsString()));
                }
                // The message goes straight to a newly created GcmIntentService, the way FCM
                // delivery calls it.
                Robolectric.buildService(GcmIntentService.class).create().get().onMessageReceived(new RemoteMessage(data));
                break;
            case "notification":
                // Only the first posted notification is used. The tap defaults to the content
                // intent, so "open" or any unmatched title opens it; an action whose title equals
                // the word replaces it, the last match winning.
                Notification notification = notificationManager().getAllNotifications().get(0);
                PendingIntent tapped = notification.contentIntent;
                for (Notification.Action action : notification.actions) {
                    tapped = action.title.toString().equals(words[1]) ? action.actionIntent : tapped;
                }
                // The saved intent of the PendingIntent is started through Os rather than sent, so
                // it joins Os's task.
                Os.start(shadowOf(tapped).getSavedIntent());
                break;
            case "back":
                activity.onBackPressed();
                break;
            case "wait":
                // "wait 3" runs 60 rounds of the OS, about three seconds.
                Os.run(Integer.parseInt(words[1]));
                break;
            default:
                // Empty lines land here too, since splitting an empty line gives one empty word.
                System.out.println("commands: click ID|TEXT, type ID TEXT, clear ID, ok, menu ID, back, relaunch, push, notification Allow|Deny|open, wait SECONDS, quit");
        }
    }

    private void print() {
        Activity activity = Os.top();
        StringBuilder screen = new StringBuilder("\n== " + (activity == null ? "(no screen)" : activity.getClass().getSimpleName()));
        // The title is shown only for AppCompat activities that have both an action bar and a
        // title.
        if (activity instanceof androidx.appcompat.app.AppCompatActivity
                && ((androidx.appcompat.app.AppCompatActivity) activity).getSupportActionBar() != null
                && ((androidx.appcompat.app.AppCompatActivity) activity).getSupportActionBar().getTitle() != null) {
            screen.append(" \"").append(((androidx.appcompat.app.AppCompatActivity) activity).getSupportActionBar().getTitle()).append('"');
        }
        screen.append('\n');
        if (activity != null) {
            describe(activity.getWindow().getDecorView(), screen);
        }
        // Only the latest alert dialog is checked, and only while it shows.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            screen.append("  [dialog] ").append(shadowOf(dialog).getMessage()).append('\n');
        }
        for (Notification notification : notificationManager().getAllNotifications()) {
            screen.append("  [notification] ").append(notification.extras.getCharSequence(Notification.EXTRA_TITLE)).append(": ")
                    .append(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            for (Notification.Action action : notification.actions) {
                screen.append(" [").append(action.title).append(']');
            }
            screen.append('\n');
        }
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        // Compared by identity: a new toast with the same text is printed again, the same toast
        // object is not.
        if (toast != null && toast != lastToast) {
            screen.append("  [toast] ").append(toast).append('\n');
            lastToast = toast;
        }
        System.out.print(screen);
    }

    private void describe(View view, StringBuilder screen) {
        // A view that isn't visible hides its whole subtree, as find in Os also does.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A list prints as its row count and up to five rows, each rebuilt from the adapter with
        // no recycled view, and its own children aren't walked, e.g. 12 rows print as "12 rows: "
        // then rows 0 to 4 split by " | ".
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            screen.append("  list ").append(Os.idName(list)).append(": ").append(list.getCount()).append(" rows");
            for (int i = 0; i < Math.min(5, list.getCount()); i++) {
                screen.append(i == 0 ? ": " : " | ");
                describeRow(list.getAdapter().getView(i, null, list), screen);
            }
            screen.append('\n');
            return;
        }
        // Text views print only with text, except edit fields, which print even when empty so a
        // field to type in is always listed.
        if (view instanceof TextView && (((TextView) view).length() > 0 || view instanceof EditText)) {
            screen.append("  ").append(view.getClass().getSimpleName()).append(' ').append(Os.idName(view))
                    .append(" \"").append(((TextView) view).getText()).append('"')
                    .append(view.isEnabled() ? "" : " (disabled)").append('\n');
        } else if (view.getClass().getSimpleName().equals("RoundTimerIndicator")) {
            screen.append("  timer ").append(Os.idName(view)).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), screen);
            }
        }
    }

    private void describeRow(View row, StringBuilder screen) {
        // Row text is the texts of all text views in the row, in tree order, each followed by a
        // space; visibility isn't checked here.
        if (row instanceof TextView) {
            screen.append(((TextView) row).getText()).append(' ');
        } else if (row instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) row).getChildCount(); i++) {
                describeRow(((ViewGroup) row).getChildAt(i), screen);
            }
        }
    }
}
