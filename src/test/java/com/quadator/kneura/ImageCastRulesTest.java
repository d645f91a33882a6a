/*
 * Checks three image-casting rules that need no running receiver. The sender protocol must refuse
 * image frames in every state except IMAGE_ATTACHED. Reading a file that does not exist must
 * throw. Closing the image viewer must scroll the list so the row just viewed sits at the top, in
 * the centre or at the bottom. Only the last test creates an AppHarness, so tearDown closes the
 * harness only when the field is set.
 */
package com.quadator.kneura;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.alrelin.android.sender0aar.AirFlyCastSender;
import com.alrelin.android.sender0aar.AirFlySenderProtocol;
import com.liyi.viewer.widget.ImageViewer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

@RunWith(RobolectricTestRunner.class)
public class ImageCastRulesTest {
    private AppHarness harness;

    @After
    public void tearDown() {
        if (harness != null) {
            harness.close();
        }
    }

    @Test
    public void imageSendsAreRefusedOutsideAnImageCast() {
        AirFlySenderProtocol protocol = new AirFlySenderProtocol();
        // Iterating values() covers every declared state, so the only state left out is the one
        // that is checked by skipping it.
        for (AirFlySenderProtocol.SenderState state : AirFlySenderProtocol.SenderState.values()) {
            if (state != AirFlySenderProtocol.SenderState.IMAGE_ATTACHED) {
                protocol.state = state;
                // The refusal has to come out as an exception whose message is exactly "Send frame
                // error". Any other exception type or wording fails the test.
                assertEquals("Send frame error", assertThrows(Exception.class,
                        () -> protocol.sendImageFile("6|Room|7F000006", ByteBuffer.wrap(new byte[]{1}), 0)).getMessage());
            }
        }
    }

    @Test
    public void missingFileIsNotRead() {
        assertThrows(FileNotFoundException.class, () -> AirFlyCastSender.fileToByteBuffer("/no/such/image.jpg"));
    }

    @Test
    public void closedViewerLeavesItsRowAtTheTopCentredOrAtTheBottom() throws Exception {
        harness = new AppHarness();
        // Three one-byte files, each holding its own index, are written under the app's external
        // files directory so that the media query lists their paths.
        File[] images = new File[3];
        for (int i = 0; i < images.length; i++) {
            images[i] = new File(harness.app.getExternalFilesDir(null), i + ".jpg");
            Files.write(images[i].toPath(), new byte[]{(byte) i});
        }
        MediaStoreStandIn.play(images);
        harness.startService();
        ImageViewListActivity list = harness.start(ImageViewListActivity.class, new Intent(harness.app, ImageViewListActivity.class));
        RecyclerView rows = list.findViewById(R.id.recyclerview);
        // This is the space one row leaves free, taking row 0's height for every row. For example,
        // a 1920-pixel list with 300-pixel rows gives 1620, so the middle image is expected at 810
        // and the last at 1620.
        int free = rows.getHeight() - rows.getChildAt(0).getHeight();
        assertEquals(0, topAfterViewing(list, 0));
        assertEquals(free / 2, topAfterViewing(list, 1));
        assertEquals(free, topAfterViewing(list, 2));
    }

    /** Opens the viewer at the row and closes it; returns where the list then shows the row. */
    private static int topAfterViewing(ImageViewListActivity list, int position) {
        ImageViewer viewer = list.findViewById(R.id.imagePreview);
        viewer.setStartPosition(position);
        viewer.watch();
        // The 100 ms idles give the viewer and the list time to finish opening, closing and
        // scrolling before the row's position is read.
        AppHarness.idle(100);
        viewer.close();
        AppHarness.idle(100);
        // getTop is measured from the list's own top edge, so 0 means the row is flush with the
        // top.
        return ((RecyclerView) list.findViewById(R.id.recyclerview)).findViewHolderForAdapterPosition(position).itemView.getTop();
    }
}
