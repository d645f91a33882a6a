/*
 * Drives AirFlyCastSender directly, without the main activity, against receiver processes from
 * AppHarness bound to the two loopback addresses in the castsender.receivers property. Each cast
 * test starts the service, waits for the protocol to reach SCAN, and scans until the wanted
 * entries appear. It then sends start or stop events and reads the results from the app's
 * broadcasts, the receiver's log lines and the stop count kept by ShadowProjectionManager. Other
 * tests reach into the sender's recorder and a private native callback to check the interval
 * clamp, and drive AacEncoder over a pass-through codec shadow to check its ADTS headers.
 */
package com.quadator.kneura;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;

import com.alrelin.android.sender0aar.AirFlyCastSender;
import com.alrelin.android.sender0aar.AirFlySenderProtocol;

import cast.sender.media.capture.AacEncoder;
import cast.sender.media.capture.ScreenRecorder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules screen casting rests on, with receiver stand-ins on 127.0.0.4 and 127.0.0.5. */
@RunWith(RobolectricTestRunner.class)
public class ScreenCastRulesTest {
    /**
     * Prefix of each broadcast action; broadcast() compares the action with this prefix joined to
     * the short name it is given.
     */
    private static final String ACTION = "com.quadator.kneura.thinker.action.";
    private AppHarness harness;
    private AirFlyCastSender sender;

    @Before
    public void setUp() throws Exception {
        // Set before the harness is made and cleared only after it is closed, so the property
        // holds for the whole test and does not carry into the next one.
        System.setProperty("castsender.receivers", "127.0.0.4,127.0.0.5");
        harness = new AppHarness();
    }

    @After
    public void tearDown() {
        harness.close();
        System.clearProperty("castsender.receivers");
    }

    @Test
    public void connectResultsLeadToTheirBroadcasts() throws Exception {
        AppHarness.Receiver open = harness.receiver("--name", "Open", "--bind", "127.0.0.4");
        AppHarness.Receiver locked = harness.receiver("--name", "Locked", "--bind", "127.0.0.5", "--pin", "1234");
        scanFor(open.entry, locked.entry);
        // ShadowProjectionManager.stopped is static and never reset, so the test counts from the
        // value it holds now.
        int stopped = ShadowProjectionManager.stopped;

        // Locked entry with a null address: the need-password broadcast carries no address extra.
        // Given an address, the extra echoes that address back.
        sender.sendStartCastScreenEvent(projection(), locked.entry, null, "");
        assertNull(broadcast("notice_need_password").getStringExtra(Common.Extra.SELECT_RECEIVER_IP_ADDR));
        sender.sendStartCastScreenEvent(projection(), locked.entry, "127.0.0.5", "");
        assertEquals("127.0.0.5", broadcast("notice_need_password").getStringExtra(Common.Extra.SELECT_RECEIVER_IP_ADDR));
        sender.sendStartCastScreenEvent(projection(), "9|Nowhere|7F000009", null, "");
        broadcast("notice_connect_fail");
        assertEquals(stopped + 3, ShadowProjectionManager.stopped);
        assertFalse(sender.isRunning());

        // With the open receiver the start succeeds: a connect broadcast, a session opened on the
        // receiver, and casting reported by the sender.
        sender.sendStartCastScreenEvent(projection(), open.entry, null, "");
        broadcast("notice_connect");
        assertTrue(open.waitLine("SESSION OPEN", 3000) && sender.isCastingScreen());
    }

    @Test
    public void secondStartIsRefusedAndStopWithoutCastOnlyResets() throws Exception {
        AppHarness.Receiver room = harness.receiver("--name", "Room", "--bind", "127.0.0.4");
        scanFor(room.entry);
        sender.sendStartCastScreenEvent(projection(), room.entry, null, "");
        assertTrue(room.waitLine("SESSION OPEN", 3000));
        // A second start while a session is open is refused. Its fresh projection is stopped at
        // once, and after half a second the receiver still logs only one SESSION line.
        int stopped = ShadowProjectionManager.stopped;
        sender.sendStartCastScreenEvent(projection(), room.entry, null, "");
        assertEquals(stopped + 1, ShadowProjectionManager.stopped);
        AppHarness.idle(500);
        assertEquals(1, room.count("SESSION"));

        // The first stop closes the session and calls back once. A stop with nothing being cast
        // only resets, so no second callback arrives.
        List<String> stops = new ArrayList<>();
        sender.sendStopCastEvent(stops::add);
        assertTrue(room.waitLine("SESSION CLOSED", 3000) && AppHarness.waitFor(() -> stops.size() == 1, 3000));
        sender.sendStopCastEvent(stops::add);
        AppHarness.idle(500);
        assertEquals(1, stops.size());
        assertFalse(sender.isRunning());
    }

    @Test
    public void receiverDelayIsClampedToOneFrameAndFiveSeconds() throws Exception {
        startSender();
        // A recorder is put in by hand so the clamp can be checked without a cast. A frame
        // interval of 33 ms is one frame at 30 fps.
        sender.mScreenRecorder = new ScreenRecorder(harness.app, 30);
        sender.mScreenRecorder.frameIntervalMs = 33;
        // Requested delays are held between one frame and 5000 ms: 8000 gives 5000, 10 gives 33,
        // and 200 passes unchanged.
        assertEquals(5000, delayFor(8000));
        assertEquals(33, delayFor(10));
        assertEquals(200, delayFor(200));
        // With a frame longer than the 5000 ms ceiling, the one-frame floor wins, so 8000 gives
        // 6000.
        sender.mScreenRecorder.frameIntervalMs = 6000;
        assertEquals(6000, delayFor(8000));
    }

    @Test
    public void adtsHeaderCarriesTheFrameLength() throws Exception {
        // The shadow encoder copies each input buffer straight to its output, so each frame's
        // payload is exactly its input and the frame length is known in advance.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
                new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        AacEncoder encoder = new AacEncoder(harness.app);
        encoder.codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        encoder.codec.configure(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2),
                null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        encoder.codec.start();
        // Raw output goes to a temp file. Frames reach the test only through the listener, each
        // copied up to its limit so only header and payload are kept.
        encoder.rawOutput = new FileOutputStream(File.createTempFile("raw", ".aac"));
        List<byte[]> frames = new ArrayList<>();
        encoder.listener = frame -> frames.add(Arrays.copyOf(frame.array(), frame.limit()));
        // The 13-bit frame length, header and payload, over bytes 3 to 5: 7 + 101 = 108, 7 + 3000 = 3007.
        encoder.encode(ByteBuffer.wrap(new byte[101]));
        encoder.encode(ByteBuffer.wrap(new byte[3000]));
        assertEquals(2, frames.size());
        assertEquals(108, frames.get(0).length);
        // Byte 2 is 80, or 01010000 in bits. Under ADTS that is profile bits 01 (AAC LC),
        // sampling-frequency index 0100 (44100 Hz) and a high channel bit of 0.
        assertEquals(80, frames.get(0)[2]);
        // 108 in 13 bits is 0000001101100. Its top 2 bits are the low bits of byte 3 (128), the
        // middle 8 are byte 4 (13), and the low 3 are the top of byte 5 (159 = 100 11111).
        assertArrayEquals(new byte[]{(byte) 128, 13, (byte) 159}, Arrays.copyOfRange(frames.get(0), 3, 6));
        assertEquals(3007, frames.get(1).length);
        // 3007 is 0101110111111: 01 ends byte 3 (129), 01110111 is byte 4 (119), and 111 tops byte
        // 5 (255).
        assertArrayEquals(new byte[]{(byte) 129, 119, (byte) 255}, Arrays.copyOfRange(frames.get(1), 3, 6));
    }

    /** CastSenderService as the system starts it, once its sender has set up the protocol. */
    private void startSender() {
        harness.startService();
        sender = harness.sender();
        AirFlySenderProtocol protocol = sender.mSenderProtocol;
        // The protocol is read once, then polled; the test fails if it has not reached SCAN within
        // 3 s.
        assertTrue(AppHarness.waitFor(() -> protocol.state == AirFlySenderProtocol.SenderState.SCAN, 3000));
    }

    private void scanFor(String... entries) {
        startSender();
        List<String> names = new ArrayList<>();
        // Results may come in several callbacks. names gathers them all, and the wait ends once
        // every wanted entry has shown up, within 10 s.
        sender.sendScanEvent(found -> names.addAll(Arrays.asList(found)));
        assertTrue(AppHarness.waitFor(() -> names.containsAll(Arrays.asList(entries)), 10000));
    }

    private MediaProjection projection() {
        // An OK result with a non-null intent makes ShadowProjectionManager build a new working
        // projection on each call.
        return harness.app.getSystemService(MediaProjectionManager.class).getMediaProjection(Activity.RESULT_OK, new Intent());
    }

    /** Waits for the next broadcast of the action. */
    private Intent broadcast(String action) {
        // Counts the broadcasts already sent, so the one checked and returned, at index seen, is
        // the first one sent after this point.
        int seen = shadowOf(harness.app).getBroadcastIntents().size();
        assertTrue(action, AppHarness.waitFor(() -> shadowOf(harness.app).getBroadcastIntents().size() > seen, 5000));
        Intent last = shadowOf(harness.app).getBroadcastIntents().get(seen);
        assertEquals(ACTION + action, last.getAction());
        return last;
    }

    /** The receiver's change of frame interval, as the native library posts it. */
    private long delayFor(long delay) throws Exception {
        // postEventFromNative is private; reflection stands in for the native library posting an
        // interval change.
        Method post = AirFlyCastSender.class.getDeclaredMethod("postEventFromNative", int.class, int.class, long.class, String.class);
        post.setAccessible(true);
        // -1 marks the field unset, so the wait can tell when the posted event has been handled.
        // If it never is, -1 comes back after 2 s.
        sender.mScreenRecorder.frameWaitMs = -1;
        post.invoke(sender, AirFlyCastSender.EVENT_WHAT_CHANGE_INTERVALS, 0, delay, null);
        AppHarness.waitFor(() -> sender.mScreenRecorder.frameWaitMs != -1, 2000);
        return sender.mScreenRecorder.frameWaitMs;
    }
}
