package com.quadator.kneura;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.alrelin.android.sender0aar.AirFlyCastSender;
import com.github.dfqin.grantor.PermissionActivity;
import com.quadator.kneura.activity.HomeFragment;
import com.quadator.kneura.activity.SplashActivity;

import cast.sender.media.capture.ScreenRecorder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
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
 * as Android would, sends the launcher intent, runs the main looper while real time passes, plays
 * the microphone, the camera app, the network and the phone turning, and starts receiver stand-ins
 * (stubs/receiver) as separate processes.
 */
public class AppHarness implements Closeable {
    public final Application app = RuntimeEnvironment.getApplication();
    public ServiceController<CastSenderService> service;
    public final List<Receiver> receivers = new ArrayList<>();
    private final List<AirFlyMainActivity> mains = new ArrayList<>();

    public AppHarness() throws Exception {
        // The app keeps its preferences helper in a static; a new Application needs a new one.
        Field helper = SharePrefHelper.class.getDeclaredField("mSharePrefHelper");
        helper.setAccessible(true);
        // A null static makes the getInstance below build a new helper.
        helper.set(null, null);
        // Pinned to this Application at once, before a ping timer left by an earlier run pins its own.
        SharePrefHelper.getInstance(app);
        // Install-time permissions of the manifest are granted by the system on install.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.INTERNET, Manifest.permission.WAKE_LOCK);
        // The system's microphone fills a buffer in real time (22050 bytes of 44.1 kHz stereo PCM
        // in 125 ms); its AAC encoder takes the buffer whole and gives a short frame.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
                try {
                    // Sleeps as long as a 22050-byte buffer takes to fill: 44100 Hz x 2 channels x
                    // 2 bytes is 176400 bytes per second, so 125 ms.
                    Thread.sleep(125);
                } catch (InterruptedException ignored) {
                }
                // Reports the whole request as read; the buffer contents are left as they are.
                return size;
            }
        });
        // The encoder's input buffer is sized to the recorder's minimum buffer, so one read fills
        // one input.
        int pcm = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
                new ShadowMediaCodec.CodecConfig(pcm, 512, (in, out) -> out.put(new byte[in.remaining() / 64])));
        // A camera app is installed.
        ResolveInfo cameraApp = new ResolveInfo();
        cameraApp.activityInfo = new ActivityInfo();
        cameraApp.activityInfo.packageName = "com.example.camera";
        cameraApp.activityInfo.name = "CameraActivity";
        // Makes the capture intent resolve, so the app finds a handler when it opens the camera.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), cameraApp);
    }

    /** Creates CastSenderService and hands its binder to every bindService, as the system does. */
    public CastSenderService startService() {
        service = Robolectric.buildService(CastSenderService.class).create();
        // Every bindService gets this same binder, so the activities and sender() share one
        // service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, CastSenderService.class), service.get().onBind(new Intent()));
        return service.get();
    }

    public AirFlyCastSender sender() {
        // Read through a fresh onBind call, not a stored binder.
        return ((CastSenderService.Binder) service.get().onBind(new Intent())).getSender();
    }

    /** Delivers the start commands of the app's startService calls to CastSenderService. */
    public void deliverServiceStarts() {
        // Drains every queued start in order; each is delivered with flags 0 and startId 1.
        for (Intent start; (start = shadowOf(app).getNextStartedService()) != null; ) {
            service.withIntent(start).startCommand(0, 1);
        }
    }

    /** Sends the launcher intent, waits for the splash to hand over and opens the main screen. */
    public AirFlyMainActivity launch() {
        if (service == null) {
            // The service must exist before the main screen binds to it.
            startService();
        }
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        // Runs the looper for up to 5 s of real time while waiting for the splash's next screen.
        Intent next = nextStartedActivity(5000);
        // A handover needs both a started activity and the splash finishing.
        if (next == null || !splash.isFinishing()) {
            throw new AssertionError("the splash did not hand over");
        }
        AirFlyMainActivity main = start(AirFlyMainActivity.class, next);
        mains.add(main);
        // The main screen's startService calls reach the service only here.
        deliverServiceStarts();
        return main;
    }

    public <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // 50 ms lets work posted during creation run.
        idle(50);
        return activity;
    }

    public Intent nextStartedActivity(long timeoutMs) {
        // A one-element array, because the lambda cannot assign a local variable.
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
            // Advances the looper clock by the real time that passed, so delayed posts fire on a
            // real schedule.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            // The condition is checked before the deadline, so a condition that holds at the
            // deadline still counts.
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                // 20 ms between polls gives background threads time to work.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a timeout.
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
        // Gives the cast up to 5 s to start.
        waitFor(() -> sender().isCastingScreen(), 5000);
        for (int i = 0; i < frames; i++) {
            ScreenRecorder recorder = sender().mScreenRecorder;
            MediaCodec codec = recorder.videoCodec;
            ByteBuffer input = codec.getInputBuffer(0);
            input.clear();
            // Six bytes: the start code 0,0,0,1, then 0x65, then the frame index.
            input.put(new byte[]{0, 0, 0, 1, 0x65, (byte) i});
            // Timestamps step 33 ms apart, about 30 frames per second; frame 3 is at 99000 us.
            codec.queueInputBuffer(0, 0, 6, i * 33_000L, 0);
            // 50 ms of real time per frame lets the codec output reach the app.
            idle(50);
        }
    }

    /**
     * Plays the user's answer on the system's permission dialog that grantor's PermissionActivity
     * raises; after a refusal the user also cancels grantor's tip dialog.
     */
    public void answerPermission(boolean grant) {
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class, nextStartedActivity(2000)).setup().get();
        // The activity started after grantor's is the system dialog it raised.
        answerPermissions(activity, shadowOf(app).getNextStartedActivity(), grant);
        if (!grant) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        }
        idle(50);
    }

    /** The user's answer on the system's permission dialog that the activity raised. */
    public void answerPermissions(Activity activity, Intent dialog, boolean grant) {
        String[] names = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        if (grant) {
            // Also granted in the app, so later permission checks agree with the answer.
            shadowOf(app).grantPermissions(names);
        }
        int[] results = new int[names.length];
        // Every requested permission gets the same answer.
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // The dialog always returns RESULT_OK; a refusal is carried in the results array.
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    /** The camera app writes the photo to the address it was given and answers with an empty intent. */
    public static void takePhoto(Activity caller, Intent capture, byte[] photo) throws IOException {
        // (Robolectric can't close a ParcelFileDescriptor on JDK 17 without opening java.io, so it stays open.)
        ParcelFileDescriptor output = caller.getContentResolver().openFileDescriptor(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT), "w");
        new FileOutputStream(output.getFileDescriptor()).write(photo);
        // An empty result intent: the photo exists only at EXTRA_OUTPUT.
        shadowOf(caller).receiveResult(capture, Activity.RESULT_OK, new Intent());
    }

    /** A file in the phone's shared storage, its folders made. */
    public static File storage(String path) {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        // The result is ignored; a folder that already exists is fine.
        file.getParentFile().mkdirs();
        return file;
    }

    /** The phone turns, landscape to portrait and back; the new configuration reaches the service. */
    public void rotate() {
        boolean land = app.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Adds only an orientation qualifier, so the other qualifiers stay as they are.
        RuntimeEnvironment.setQualifiers(land ? "+port" : "+land");
        // Only the service is told here; no activity is recreated.
        service.get().onConfigurationChanged(app.getResources().getConfiguration());
    }

    /** The device's network comes up again, on the loopback interface. */
    public void networkUp() {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        Network network = connectivity.getActiveNetwork();
        LinkProperties link = new LinkProperties();
        link.setInterfaceName("lo");
        shadowOf(connectivity).setLinkProperties(network, link);
        // Every registered network callback hears the network come up.
        shadowOf(connectivity).getNetworkCallbacks().forEach(callback -> callback.onAvailable(network));
    }

    /** The network announces a board to every discovery of "_board._tcp". */
    public void announceBoard(String serviceName) {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(serviceName);
        info.setServiceType("_board._tcp");
        NsdManager nsd = app.getSystemService(NsdManager.class);
        // Only listeners discovering exactly this type hear the board.
        for (NsdManager.DiscoveryListener listener : shadowOf(nsd).getDiscoveryListeners("_board._tcp")) {
            listener.onServiceFound(info);
        }
        // 100 ms lets the app handle the found service.
        idle(100);
    }

    /** As the user pairs: selects the receiver listed with the hex address and presses Pair. */
    public static void pair(AirFlyMainActivity main, String hexIp) {
        RecyclerView list = main.findViewById(R.id.device_list);
        // Rows appear as receivers are discovered, so up to 10 s is given.
        if (!waitFor(() -> row(list, hexIp) != null, 10000)) {
            throw new AssertionError(hexIp + " not listed");
        }
        // The radio is selected before Pair is pressed.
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
        // The next activity the main screen starts is taken as the capture consent.
        waitFor(() -> (consent[0] = shadowOf(main).getNextStartedActivity()) != null, 5000);
        // Answers the consent as granted.
        shadowOf(main).receiveResult(consent[0], Activity.RESULT_OK, new Intent());
        if (!waitFor(main::isConnected, 5000)) {
            throw new AssertionError("the cast did not connect");
        }
    }

    /** The list's row showing the hex address, or null. */
    static View row(RecyclerView list, String hexIp) {
        // Only rows laid out as children are searched, so rows scrolled out of view are not found.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView ip = list.getChildAt(i).findViewById(R.id.class_ip);
            // contentEquals compares against the shown CharSequence without converting it.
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
        // The home screen's ping timer ends with the process, not to ping the next run's receiver.
        for (AirFlyMainActivity main : mains) {
            for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof HomeFragment) {
                    // A private method, so it is called by reflection.
                    ReflectionHelpers.callInstanceMethod(fragment, "stopPingReceiverServer");
                }
            }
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
        /**
         * Each receiver gets its own temporary folder.
         */
        public final File dir = Files.createTempDirectory("receiver").toFile();
        public String entry;

        Receiver(String... args) throws Exception {
            List<String> command = new ArrayList<>(List.of(
                    System.getProperty("java.home") + "/bin/java", "stubs/receiver/Receiver.java", "--dir", dir.getPath()));
            command.addAll(List.of(args));
            // stderr is merged, so error lines are kept as well.
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
            Thread reader = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    for (String line; (line = in.readLine()) != null; ) {
                        // The reader thread adds lines while the tests read them, so both sides
                        // lock the list.
                        synchronized (lines) {
                            lines.add(line);
                        }
                    }
                } catch (Exception ignored) {
                }
            });
            // A daemon thread, so it never keeps the JVM alive.
            reader.setDaemon(true);
            reader.start();
            // The receiver has 20 s to print its READY line.
            if (!waitLine("READY ", 20000)) {
                throw new AssertionError("receiver did not start: " + lines);
            }
            // Keeps the text after "READY " (6 characters) as the entry.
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
            // Null when no such line has been printed yet.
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
            // Destroys the process, then waits until it has exited.
            process.destroy();
            try {
                process.waitFor();
            } catch (InterruptedException ignored) {
            }
        }
    }
}
