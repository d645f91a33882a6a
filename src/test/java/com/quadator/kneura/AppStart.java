package com.quadator.kneura;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric as Android would (not a test): the launcher intent, the splash,
 * the main screen with CastSenderService bound, then reads commands from standard input and prints
 * what the screen shows. Commands: show, wait MS, click ID|TEXT, type ID TEXT, back,
 * result ok|cancel (answers a system screen such as screen capture consent), screen N (N frames of
 * screen content reach the encoder), quit.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private final List<Activity> stack = new ArrayList<>();
    private final List<Object[]> pending = new ArrayList<>();
    private int toasts;
    private AppHarness harness;

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(AppStart.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        harness = new AppHarness();
        stack.add(harness.launch());
        show();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.equals("quit"); ) {
            String[] words = line.trim().split(" ", 2);
            String arg = words.length > 1 ? words[1] : "";
            switch (words[0]) {
                case "wait":
                    AppHarness.idle(Long.parseLong(arg));
                    break;
                case "click":
                    View view = find(root(), arg);
                    System.out.println(view == null ? "no view " + arg : "clicked " + arg);
                    // A text inside a row clicks the row: its clickable parent, or its item of a list.
                    while (view != null && !view.isClickable() && view.getParent() instanceof View
                            && !(view.getParent() instanceof AdapterView)) {
                        view = (View) view.getParent();
                    }
                    if (view != null && !view.isClickable() && view.getParent() instanceof AdapterView) {
                        AdapterView<?> list = (AdapterView<?>) view.getParent();
                        list.performItemClick(view, list.getPositionForView(view), 0);
                    } else if (view != null) {
                        view.performClick();
                    }
                    break;
                case "type":
                    String[] parts = arg.split(" ", 2);
                    ((EditText) find(root(), parts[0])).setText(parts[1]);
                    break;
                case "back":
                    top().onBackPressed();
                    break;
                case "result":
                    Object[] request = pending.remove(pending.size() - 1);
                    shadowOf((Activity) request[0]).receiveResult((Intent) request[1],
                            arg.equals("ok") ? Activity.RESULT_OK : Activity.RESULT_CANCELED, new Intent());
                    break;
                case "screen":
                    harness.playScreen(Integer.parseInt(arg));
                    break;
                case "show":
                    break;
                default:
                    System.out.println("unknown command " + line);
            }
            AppHarness.idle(100);
            follow();
            show();
        }
        harness.close();
    }

    private Activity top() {
        return stack.get(stack.size() - 1);
    }

    private View root() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
    }

    /** Opens the app's activities that were started; other screens wait for a "result" command. */
    private void follow() throws Exception {
        for (Intent intent; (intent = shadowOf(top()).getNextStartedActivity()) != null; ) {
            String name = intent.getComponent() == null ? null : intent.getComponent().getClassName();
            if (name != null && name.startsWith("com.quadator")) {
                Activity caller = top();
                stack.add(Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get());
                pending.add(new Object[]{caller, intent, top()});
            } else {
                System.out.println("system screen: " + intent);
                pending.add(new Object[]{top(), intent, null});
            }
        }
        while (top().isFinishing() && stack.size() > 1) {
            Activity done = stack.remove(stack.size() - 1);
            for (Object[] request : pending) {
                if (request[2] == done) {
                    pending.remove(request);
                    shadowOf((Activity) request[0]).receiveResult((Intent) request[1],
                            shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
                    break;
                }
            }
        }
    }

    private void show() {
        System.out.println("== " + top().getClass().getSimpleName());
        print(root(), "  ");
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = view.getId() > 0 && view.getId() >>> 24 == 0x7f ? view.getResources().getResourceEntryName(view.getId()) : null;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0 || id != null) {
            System.out.println(indent + view.getClass().getSimpleName() + (id == null ? "" : " #" + id)
                    + (view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "")
                    + (view instanceof Checkable && ((Checkable) view).isChecked() ? " [checked]" : ""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + " ");
            }
        }
    }

    /** Finds the visible view with the id name or text; "key:N" takes the Nth of them. */
    private View find(View root, String key) {
        List<View> found = new ArrayList<>();
        String[] parts = key.split(":");
        collect(root, parts[0], found);
        int index = parts.length > 1 ? Integer.parseInt(parts[1]) - 1 : 0;
        return index < found.size() ? found.get(index) : null;
    }

    private void collect(View view, String key, List<View> found) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        boolean idMatch = view.getId() > 0 && view.getId() >>> 24 == 0x7f
                && view.getResources().getResourceEntryName(view.getId()).equals(key);
        if (idMatch || view instanceof TextView && ((TextView) view).getText().toString().equals(key)) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), key, found);
            }
        }
    }
}
