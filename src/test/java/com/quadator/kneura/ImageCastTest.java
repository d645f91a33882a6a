/*
 * Runs one full image cast against a receiver started by AppHarness. A screen cast is started from
 * the paired receiver, then the image button stops it and opens the gallery with the newest image
 * first. Three ways of leaving the viewer are each checked to end the receiver session: the back
 * key, the up button and the notification's action. Progress is judged from the receiver's logged
 * lines, so each step waits for the SESSION OPEN or SESSION CLOSED count to rise by exactly one.
 * castFrom, radio and lastLine all read the room field, which is set at the start of the test.
 */
package com.quadator.kneura;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.liyi.viewer.widget.ImageViewer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImageCastTest {
    private AppHarness harness;
    /**
     * The receiver under test. Its entry string picks the right row and dialog item, and its lines
     * are the log that the assertions read.
     */
    private AppHarness.Receiver room;

    @After
    public void tearDown() {
        harness.close();
    }

    @Test
    public void galleryImageIsCastUntilTheViewerCloses() throws Exception {
        harness = new AppHarness();
        room = harness.receiver("--name", "Gallery Room", "--bind", "127.0.0.6");
        // The modification times 1,000,000 and 2,000,000 ms fix the sort order. The different
        // contents give the frame lines different lengths: "old" is 3 bytes and "newer image" is
        // 11.
        File older = image("older.jpg", "old", 1_000_000L), newer = image("newer.jpg", "newer image", 2_000_000L);
        MediaStoreStandIn.play(older, newer);
        AirFlyMainActivity main = harness.launch();

        // A screen cast runs, started from the paired receiver's screen.
        assertTrue(AppHarness.waitFor(() -> radio(main) != null, 8000));
        radio(main).performClick();
        main.findViewById(R.id.pair_btn).performClick();
        AppHarness.idle(200);
        main.findViewById(R.id.casting).performClick();
        // Answers the screen-capture consent activity with RESULT_OK, as a user granting it would.
        shadowOf(main).receiveResult(harness.nextStartedActivity(5000), Activity.RESULT_OK, new Intent());
        assertTrue(AppHarness.waitFor(() -> harness.sender().isCastingScreen(), 8000));
        harness.playScreen(1);

        // The image button asks for storage, then to stop the screen cast, and lists newest first.
        main.findViewById(R.id.imageButtonCastImage).performClick();
        harness.answerPermission(true);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.close_cast_screen_and_cast_image),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Accepting the dialog first closes the screen-cast session, which makes the close count 1
        // before any image session opens.
        assertTrue(AppHarness.waitFor(() -> room.count("SESSION CLOSED") == 1, 8000));
        ImageViewListActivity list = harness.start(ImageViewListActivity.class, harness.nextStartedActivity(2000));
        // The list keeps the paths in query order, so newer.jpg must come before older.jpg.
        assertEquals(Arrays.asList(newer.getPath(), older.getPath()), list.mImageList);
        ImageViewer viewer = list.findViewById(R.id.imagePreview);

        // The tapped image reaches the receiver, then the one moved to; the back key ends the cast.
        castFrom(list, 1);
        // Position 1 is older.jpg, given the newest-first order. The receiver stores the last
        // image it received as last-image in its directory, and those bytes must match older.jpg
        // exactly.
        assertEquals(1, viewer.getCurrentPosition());
        assertArrayEquals(Files.readAllBytes(older.toPath()), Files.readAllBytes(new File(room.dir, "last-image").toPath()));
        ((ViewPager) viewer.getChildAt(0)).setCurrentItem(0);
        // Paging the viewer to item 0 must send newer.jpg as the second image frame, so the
        // expected line is FRAME IMAGE 2 followed by 11.
        assertTrue(room.waitLine("FRAME IMAGE 2 " + newer.length(), 8000));
        // The back key has to close the viewer and end the session, which raises the close count
        // to 2.
        list.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(AppHarness.waitFor(() -> room.count("SESSION CLOSED") == 2, 8000));

        // The up button closes the viewer and ends the cast too.
        castFrom(list, 0);
        // The up button takes the same path and makes the count 3, and it must also leave the
        // viewer closed.
        list.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(AppHarness.waitFor(() -> room.count("SESSION CLOSED") == 3, 8000));
        assertEquals(ImageViewer.STATE_CLOSED, viewer.getViewState());

        // Stopped from the notification, the cast's end closes the viewer.
        castFrom(list, 0);
        // Fires the first action of the service's latest foreground notification. Here the cast
        // ends from the service side, and the viewer must close in response.
        shadowOf(harness.service.get()).getLastForegroundNotification().actions[0].actionIntent.send();
        assertTrue(AppHarness.waitFor(() -> viewer.getViewState() == ImageViewer.STATE_CLOSED, 8000));
        assertTrue(AppHarness.waitFor(() -> room.count("SESSION CLOSED") == 4, 8000));
        assertFalse(harness.sender().isRunning());
    }

    /** Taps the row, picks this receiver in the dialog and waits for the tapped image to arrive. */
    private void castFrom(ImageViewListActivity list, int position) {
        // Opens are counted before the tap so that the wait below can require exactly one new
        // session.
        int sessions = room.count("SESSION OPEN");
        RecyclerView rows = list.findViewById(R.id.recyclerview);
        rows.findViewHolderForAdapterPosition(position).itemView.performClick();
        // A one-element array lets the lambda store the index it finds, because a lambda can only
        // capture effectively final locals.
        int[] at = {-1};
        assertTrue(AppHarness.waitFor(() -> (at[0] = indexOf(room.entry)) >= 0, 8000));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, at[0], at[0]);
        // Straight after the pick, a ProgressDialog must be the latest dialog and still on screen.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
        // The expected line for the first frame of a new session. For older.jpg this is "FRAME
        // IMAGE 1 3".
        String frame = "FRAME IMAGE 1 " + new File(list.mImageList.get(position)).length();
        // Both conditions must hold at once, so an earlier session's frame cannot satisfy the
        // wait. The && also means lastLine runs only after a new SESSION OPEN line exists, so the
        // list is never empty there.
        assertTrue(AppHarness.waitFor(() -> room.count("SESSION OPEN") == sessions + 1 && lastLine().equals(frame), 8000));
        assertEquals(ImageViewer.STATE_OPEN, ((ImageViewer) list.findViewById(R.id.imagePreview)).getViewState());
    }

    private String lastLine() {
        // Reading under the list's lock keeps the size() and get() calls consistent with each
        // other.
        synchronized (room.lines) {
            return room.lines.get(room.lines.size() - 1);
        }
    }

    private static int indexOf(String entry) {
        // Returns -1 until an AlertDialog is the latest dialog and is showing, so waitFor keeps
        // polling while the picker is not up yet.
        if (!(ShadowDialog.getLatestDialog() instanceof AlertDialog) || !ShadowDialog.getLatestDialog().isShowing()) {
            return -1;
        }
        ListAdapter items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Matches the whole entry string against each item, not a prefix of it.
            if (entry.equals(items.getItem(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Finds the row whose shown address text ends the receiver's entry and returns that row's
     * radio button. It only checks child views currently attached to the list, and it returns null
     * until the scan has listed the receiver, which is what the wait in the test polls for.
     */
    private View radio(AirFlyMainActivity main) {
        RecyclerView devices = main.findViewById(R.id.device_list);
        for (int i = 0; i < devices.getChildCount(); i++) {
            View row = devices.getChildAt(i);
            if (room.entry.endsWith(((TextView) row.findViewById(R.id.class_ip)).getText().toString())) {
                return row.findViewById(R.id.select_device_radio);
            }
        }
        return null;
    }

    private File image(String name, String content, long modified) throws Exception {
        File file = new File(harness.app.getExternalFilesDir(null), name);
        Files.write(file.toPath(), content.getBytes());
        // This is the timestamp the media query sorts by.
        file.setLastModified(modified);
        return file;
    }
}
