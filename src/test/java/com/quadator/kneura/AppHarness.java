package com.quadator.kneura;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaCodec;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.alrelin.android.sender0aar.AirFlyCastSender;
import com.github.dfqin.grantor.PermissionActivity;
import com.quadator.kneura.activity.SplashActivity;

import cast.sender.media.capture.ScreenRecorder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the system's part around the app under Robolectric: it starts and binds CastSenderService
 * as Android would, sends the launcher intent, runs the main looper while real time passes, and
 * starts receiver stand-ins (stubs/receiver) as separate processes.
 */
public class AppHarness implements Closeable {
    public final Application app = RuntimeEnvironment.getApplication();
    public ServiceController<CastSenderService> service;
    public final List<Receiver> receivers = new ArrayList<>();

    public AppHarness() throws Exception {
        // The app keeps its preferences helper in a static; a new Application needs a new one.
        Field helper = SharePrefHelper.class.getDeclaredField("mSharePrefHelper");
        helper.setAccessible(true);
        helper.set(null, null);
        // Pinned to this Application at once, before a ping timer left by an earlier run pins its own.
        SharePrefHelper.getInstance(app);
        // Install-time permissions of the manifest are granted by the system on install.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.INTERNET, Manifest.permission.WAKE_LOCK);
    }

    /** Creates CastSenderService and hands its binder to every bindService, as the system does. */
    public CastSenderService startService() {
        service = Robolectric.buildService(CastSenderService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, CastSenderService.class), service.get().onBind(new Intent()));
        return service.get();
    }

    public AirFlyCastSender sender() {
        return ((CastSenderService.Binder) service.get().onBind(new Intent())).getSender();
    }

    /** Sends the launcher intent, waits for the splash to hand over and opens the main screen. */
    public AirFlyMainActivity launch() {
        if (service == null) {
            startService();
        }
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        Intent next = nextStartedActivity(5000);
        if (next == null || !splash.isFinishing()) {
            throw new AssertionError("the splash did not hand over");
        }
        return start(AirFlyMainActivity.class, next);
    }

    public <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle(50);
        return activity;
    }

    public Intent nextStartedActivity(long timeoutMs) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null, timeoutMs);
        return next[0];
    }

    /** Runs the main looper for the given real time. */
    public static void idle(long ms) {
        waitFor(() -> false, ms);
    }

    /** Runs the main looper, its clock kept with real time, until the condition holds or the time is up. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        long last = System.currentTimeMillis();
        while (true) {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /**
     * Plays the screen content reaching the encoder's input surface, which Robolectric's codec
     * doesn't have: each frame is queued into its first input buffer, and the codec's output goes
     * to the app.
     */
    public void playScreen(int frames) {
        waitFor(() -> sender().isCastingScreen(), 5000);
        for (int i = 0; i < frames; i++) {
            ScreenRecorder recorder = sender().mScreenRecorder;
            MediaCodec codec = recorder.videoCodec;
            ByteBuffer input = codec.getInputBuffer(0);
            input.clear();
            input.put(new byte[]{0, 0, 0, 1, 0x65, (byte) i});
            codec.queueInputBuffer(0, 0, 6, i * 33_000L, 0);
            idle(50);
        }
    }

    /**
     * Plays the user's answer on the system's permission dialog that grantor's PermissionActivity
     * raises; after a refusal the user also cancels grantor's tip dialog.
     */
    public void answerPermission(boolean grant) {
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class, nextStartedActivity(2000)).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(app).getNextStartedActivity(); // the system's permission dialog, answered here
        if (grant) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
        }
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        if (!grant) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        }
        idle(50);
    }

    /** As the user pairs: selects the receiver listed with the hex address and presses Pair. */
    public static void pair(AirFlyMainActivity main, String hexIp) {
        RecyclerView list = main.findViewById(R.id.device_list);
        if (!waitFor(() -> row(list, hexIp) != null, 10000)) {
            throw new AssertionError(hexIp + " not listed");
        }
        row(list, hexIp).findViewById(R.id.select_device_radio).performClick();
        main.findViewById(R.id.pair_btn).performClick();
        idle(300);
    }

    /**
     * As the user casts the screen: pairs with the receiver listed with the hex address, presses
     * cast and grants the screen capture; waits until the main screen shows it connected.
     */
    public static void castScreen(AirFlyMainActivity main, String hexIp) {
        pair(main, hexIp);
        main.findViewById(R.id.casting).performClick();
        Intent[] consent = new Intent[1];
        waitFor(() -> (consent[0] = shadowOf(main).getNextStartedActivity()) != null, 5000);
        shadowOf(main).receiveResult(consent[0], Activity.RESULT_OK, new Intent());
        if (!waitFor(main::isConnected, 5000)) {
            throw new AssertionError("the cast did not connect");
        }
    }

    /** The list's row showing the hex address, or null. */
    static View row(RecyclerView list, String hexIp) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView ip = list.getChildAt(i).findViewById(R.id.class_ip);
            if (hexIp.contentEquals(ip.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    public Receiver receiver(String... args) throws Exception {
        Receiver receiver = new Receiver(args);
        receivers.add(receiver);
        return receiver;
    }

    @Override
    public void close() {
        for (Receiver receiver : receivers) {
            receiver.close();
        }
        if (service != null) {
            // CastSenderService.onDestroy ends the process, so only its sender is released here.
            sender().destroy();
        }
    }

    /** A receiver stand-in process; its printed lines are kept for the tests. */
    public static class Receiver implements Closeable {
        public final Process process;
        public final List<String> lines = new ArrayList<>();
        public final File dir = Files.createTempDirectory("receiver").toFile();
        public String entry;

        Receiver(String... args) throws Exception {
            List<String> command = new ArrayList<>(List.of(
                    System.getProperty("java.home") + "/bin/java", "stubs/receiver/Receiver.java", "--dir", dir.getPath()));
            command.addAll(List.of(args));
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
            Thread reader = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    for (String line; (line = in.readLine()) != null; ) {
                        synchronized (lines) {
                            lines.add(line);
                        }
                    }
                } catch (Exception ignored) {
                }
            });
            reader.setDaemon(true);
            reader.start();
            if (!waitLine("READY ", 20000)) {
                throw new AssertionError("receiver did not start: " + lines);
            }
            entry = line("READY ").substring(6);
        }

        public String line(String prefix) {
            synchronized (lines) {
                for (String line : lines) {
                    if (line.startsWith(prefix)) {
                        return line;
                    }
                }
            }
            return null;
        }

        public int count(String prefix) {
            synchronized (lines) {
                return (int) lines.stream().filter(l -> l.startsWith(prefix)).count();
            }
        }

        /** Waits for a printed line with the prefix, running the main looper meanwhile. */
        public boolean waitLine(String prefix, long timeoutMs) {
            return waitFor(() -> line(prefix) != null, timeoutMs);
        }

        @Override
        public void close() {
            process.destroy();
            try {
                process.waitFor();
            } catch (InterruptedException ignored) {
            }
        }
    }
}
