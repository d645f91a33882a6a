/*
 * Runs the app under Robolectric as a session driven line by line from standard input. AppHarness
 * launches the app. Each command acts on the top screen, or on a showing dialog in its place.
 * After each command the loop runs the main looper for 100 ms, follow() settles the screens,
 * pending start commands reach CastSenderService, and show() prints the visible view tree. stack
 * holds the opened activities, and pending pairs each started screen with the screen that started
 * it. That pairing lets results flow back when an app screen finishes, or when a result command
 * answers a system screen.
 */
package com.quadator.kneura;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric as Android would (not a test): the launcher intent, the splash,
 * the main screen with CastSenderService started and bound, then reads commands from standard input
 * and prints what the screen shows. Commands: show, wait MS, click ID|TEXT, type ID TEXT, back,
 * result ok|cancel (answers a system screen such as screen capture consent), screen N (N frames of
 * screen content reach the encoder), notify [N], file PATH, photo PATH, qr [TEXT], speaker NAME,
 * rotate, network, start CLASS, board NAME, quit (see README).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraFeed.class)
public class AppStart {
    /**
     * Activities opened in this session, oldest first. top() is the last, and follow() never pops
     * the first, so the list is never empty.
     */
    private final List<Activity> stack = new ArrayList<>();
    /**
     * Each entry is {caller, intent it started, activity built for that intent}. The third slot is
     * null when the intent was not built as an app screen, which marks a system screen waiting for
     * a result command.
     */
    private final List<Object[]> pending = new ArrayList<>();
    private final List<File> images = new ArrayList<>();
    /**
     * Number of toasts already seen, so that show() prints a toast only when the count has grown.
     */
    private int toasts;
    /**
     * Raised before each new speaker and used as the last byte of its address.
     */
    private int speakers;
    private AppHarness harness;
    private BluetoothSystem bluetooth;

    /**
     * Runs run() through JUnit outside a test runner, prints each failure's trace and exits with 0
     * only when the run passed.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppStart.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        harness = new AppHarness();
        bluetooth = new BluetoothSystem();
        stack.add(harness.launch());
        show();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.equals("quit"); ) {
            // Splits only at the first space: "type name hello world" gives command "type" and
            // argument "name hello world".
            String[] words = line.trim().split(" ", 2);
            String arg = words.length > 1 ? words[1] : "";
            switch (words[0]) {
                case "wait":
                    AppHarness.idle(Long.parseLong(arg));
                    break;
                case "click":
                    // When nothing matches, view is null; every step below then falls through and
                    // nothing is clicked.
                    View view = find(root(), arg);
                    System.out.println(view == null ? "no view " + arg : "clicked " + arg);
                    // A tap on a text that holds a link reaches the link.
                    ClickableSpan[] links = view instanceof TextView && ((TextView) view).getText() instanceof Spanned
                            ? ((Spanned) ((TextView) view).getText()).getSpans(0, ((TextView) view).length(), ClickableSpan.class)
                            : new ClickableSpan[0];
                    // Only the first link in the text is followed.
                    if (links.length > 0) {
                        links[0].onClick(view);
                        break;
                    }
                    // A text inside a row clicks the row: its clickable parent, or its item of a list.
                    while (view != null && !view.isClickable() && view.getParent() instanceof View
                            && !(view.getParent() instanceof AdapterView)) {
                        view = (View) view.getParent();
                    }
                    // A row of an AdapterView is not clickable by itself, so the list is told of
                    // an item click at that row's position, with id 0.
                    if (view != null && !view.isClickable() && view.getParent() instanceof AdapterView) {
                        AdapterView<?> list = (AdapterView<?>) view.getParent();
                        list.performItemClick(view, list.getPositionForView(view), 0);
                    } else if (view != null) {
                        view.performClick();
                    }
                    break;
                case "type":
                    // Splits at the first space only, so the typed text may contain spaces.
                    String[] parts = arg.split(" ", 2);
                    ((EditText) find(root(), parts[0])).setText(parts[1]);
                    break;
                case "back":
                    // The key goes to the focused window, the dialog's if one shows: down, then up.
                    Dialog shown = ShadowDialog.getLatestDialog();
                    Window.Callback window = shown != null && shown.isShowing() ? shown : top();
                    window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                    break;
                case "result":
                    // Only a system screen answers here; an app screen gives its result when it finishes.
                    Object[] request = null;
                    // Keeps the last entry with no built activity, so the newest system screen is
                    // the one answered. With pending [app screen, capture consent, enable
                    // request], the enable request is chosen.
                    for (Object[] waiting : pending) {
                        request = waiting[2] == null ? waiting : request;
                    }
                    if (request == null) {
                        System.out.println("no system screen");
                        break;
                    }
                    pending.remove(request);
                    Activity caller = (Activity) request[0];
                    String action = String.valueOf(((Intent) request[1]).getAction());
                    if (action.equals(PackageManager.ACTION_REQUEST_PERMISSIONS)) {
                        // On ok, answerPermissions grants the names before delivering the results,
                        // so the caller sees them as granted.
                        harness.answerPermissions(caller, (Intent) request[1], arg.equals("ok"));
                        break;
                    }
                    if (action.equals(BluetoothAdapter.ACTION_REQUEST_ENABLE) && arg.equals("ok")) {
                        // The adapter is turned on before the result is delivered, so the caller
                        // finds Bluetooth on when it handles RESULT_OK.
                        bluetooth.turnOn();
                    }
                    // Any argument other than ok, an empty one included, gives RESULT_CANCELED.
                    shadowOf(caller).receiveResult((Intent) request[1],
                            arg.equals("ok") ? Activity.RESULT_OK : Activity.RESULT_CANCELED, new Intent());
                    break;
                case "screen":
                    harness.playScreen(Integer.parseInt(arg));
                    break;
                case "notify":
                    // Lists the actions of the service's latest foreground notification, numbered
                    // from 1. An argument N sends the PendingIntent of action N, and an empty
                    // argument only lists them.
                    Notification notification = shadowOf(harness.service.get()).getLastForegroundNotification();
                    for (int i = 0; i < notification.actions.length; i++) {
                        System.out.println("  action " + (i + 1) + ": " + notification.actions[i].title);
                    }
                    if (!arg.isEmpty()) {
                        notification.actions[Integer.parseInt(arg) - 1].actionIntent.send();
                    }
                    break;
                case "file":
                    // Copied into shared storage under its bare file name.
                    File file = AppHarness.storage(new File(arg).getName());
                    Files.copy(new File(arg).toPath(), file.toPath());
                    // The type is guessed from the extension, so photo.png gives image/png. Every
                    // image copied so far, not just the new one, is passed to MediaStoreStandIn
                    // each time.
                    String type = URLConnection.guessContentTypeFromName(file.getName());
                    if (type != null && type.startsWith("image/")) {
                        images.add(file);
                        MediaStoreStandIn.play(images.toArray(new File[0]));
                    }
                    break;
                case "photo":
                    // Answers only the first pending camera request. Breaking right after the
                    // removal stops the loop from continuing over the changed list. With no camera
                    // request pending, the command does nothing.
                    for (Object[] camera : pending) {
                        if (MediaStore.ACTION_IMAGE_CAPTURE.equals(((Intent) camera[1]).getAction())) {
                            pending.remove(camera);
                            AppHarness.takePhoto((Activity) camera[0], (Intent) camera[1], Files.readAllBytes(new File(arg).toPath()));
                            break;
                        }
                    }
                    break;
                case "qr":
                    // An empty argument passes null.
                    CameraFeed.show(arg.isEmpty() ? null : arg);
                    break;
                case "speaker":
                    // The counter is raised first, so the first speaker gets 00:11:22:33:44:01 and
                    // the second gets 00:11:22:33:44:02.
                    bluetooth.find(BluetoothSystem.device(String.format("00:11:22:33:44:%02X", ++speakers), arg));
                    break;
                case "rotate":
                    harness.rotate();
                    break;
                case "network":
                    harness.networkUp();
                    break;
                case "start":
                    // The name is relative to com.quadator.kneura, e.g. "start SettingActivity".
                    // The screen is pushed without a pending entry, so its result reaches no
                    // screen when it finishes.
                    Class<? extends Activity> screen = Class.forName("com.quadator.kneura." + arg).asSubclass(Activity.class);
                    stack.add(harness.start(screen, new Intent(harness.app, screen)));
                    break;
                case "board":
                    harness.announceBoard(arg);
                    break;
                case "show":
                    break;
                default:
                    System.out.println("unknown command " + line);
            }
            // Posted work runs first. follow() then settles finished and started screens, so that
            // show() prints the screen that is really on top.
            AppHarness.idle(100);
            follow();
            harness.deliverServiceStarts();
            show();
        }
        // Reached on quit or at the end of input; closes the receivers, the ping timers and the
        // sender.
        harness.close();
    }

    private Activity top() {
        return stack.get(stack.size() - 1);
    }

    private View root() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A showing dialog replaces the top activity as the root for both printing and finding
        // views.
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
    }

    /**
     * Closes the finished screens, handing their results to the screens that started them, and
     * opens the app's activities that were started; other screens wait for a "result" command.
     */
    private void follow() throws Exception {
        // Repeats as long as a pass opened an activity, since a screen built during that pass may
        // have finished at once or started another.
        for (boolean started = true; started; ) {
            started = false;
            // Pops finished screens from the top down, stopping before the first.
            while (top().isFinishing() && stack.size() > 1) {
                Activity done = stack.remove(stack.size() - 1);
                for (Object[] request : pending) {
                    // Matches the request whose built activity has just finished; its caller
                    // receives that activity's result code and intent. Breaking right after the
                    // removal keeps the loop off the changed list.
                    if (request[2] == done) {
                        pending.remove(request);
                        shadowOf((Activity) request[0]).receiveResult((Intent) request[1],
                                shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
                        break;
                    }
                }
            }
            // top() is read again on each turn, so after a push the new screen's own started
            // intents are drained as well.
            for (Intent intent; (intent = shadowOf(top()).getNextStartedActivity()) != null; started = true) {
                // Only intents naming a component in this app's package are built as activities.
                // Implicit intents, such as image capture or permission requests, become system
                // screens.
                if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(harness.app.getPackageName())) {
                    // The caller is taken before the push, while it is still on top.
                    Activity caller = top();
                    stack.add(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get());
                    pending.add(new Object[]{caller, intent, top()});
                } else {
                    System.out.println("system screen: " + intent);
                    pending.add(new Object[]{top(), intent, null});
                }
            }
        }
    }

    private void show() {
        System.out.println("== " + top().getClass().getSimpleName() + (top().isFinishing() ? " (finished)" : ""));
        print(root(), "  ");
        // Prints only the latest toast, even when several appeared since the last print.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // App resource ids have 0x7f in their top byte; views with other ids, or none, print no id
        // name.
        String id = view.getId() > 0 && view.getId() >>> 24 == 0x7f ? view.getResources().getResourceEntryName(view.getId()) : null;
        // Since && binds tighter than ||, a line is printed for a TextView with text, or for any
        // view with an app id.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0 || id != null) {
            System.out.println(indent + view.getClass().getSimpleName() + (id == null ? "" : " #" + id)
                    + (view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "")
                    + (view instanceof Checkable && ((Checkable) view).isChecked() ? " [checked]" : ""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Each level of nesting adds one space to the indent.
                print(((ViewGroup) view).getChildAt(i), indent + " ");
            }
        }
    }

    /**
     * Finds the visible view with the id name or text, or a path's file name; "key:N" takes the
     * Nth of them.
     */
    private View find(View root, String key) {
        List<View> found = new ArrayList<>();
        // "ok_btn:2" gives key ok_btn and index 1. Without a suffix the first match is taken, and
        // an index past the last match gives null.
        String[] parts = key.split(":");
        collect(root, parts[0], found);
        int index = parts.length > 1 ? Integer.parseInt(parts[1]) - 1 : 0;
        return index < found.size() ? found.get(index) : null;
    }

    private void collect(View view, String key, List<View> found) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Uses the same app-id test as print().
        boolean idMatch = view.getId() > 0 && view.getId() >>> 24 == 0x7f
                && view.getResources().getResourceEntryName(view.getId()).equals(key);
        String text = view instanceof TextView ? ((TextView) view).getText().toString() : null;
        // The suffix test lets a file name match a shown path: key a.png matches the text
        // dir/a.png.
        if (idMatch || text != null && (text.equals(key) || text.endsWith("/" + key))) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            // Depth-first, each parent before its children; this order decides which match is the
            // Nth in key:N.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), key, found);
            }
        }
    }
}
