/*
 * Starts the app and checks two start-up rules. The launched main screen must stay alive, while a
 * second copy brought to the front finishes itself during create. Taps on refresh, screen cast and
 * an image row must not finish either screen while the cast service has not delivered a binder.
 * The second test builds its activities directly with Robolectric and makes the service
 * unbindable, so no connection is ever completed.
 */
package com.quadator.kneura;

import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private AppHarness harness;

    @After
    public void tearDown() {
        harness.close();
    }

    @Test
    public void launcherOpensSplashThenMainScreen() throws Exception {
        harness = new AppHarness();
        AirFlyMainActivity main = harness.launch();
        assertNotNull(main.findViewById(R.id.device_list));
        assertFalse(main.isFinishing());

        // A main screen brought to front leaves the running one in use.
        ActivityController<AirFlyMainActivity> front = Robolectric.buildActivity(AirFlyMainActivity.class,
                new Intent(harness.app, AirFlyMainActivity.class).addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)).create();
        // Because the intent carries FLAG_ACTIVITY_BROUGHT_TO_FRONT, this new instance must
        // already be finishing by the end of create(), which leaves the launched screen the only
        // one in use.
        assertTrue(front.get().isFinishing());
        front.destroy();
    }

    @Test
    public void tapsBeforeTheServiceConnectsDoNothing() throws Exception {
        harness = new AppHarness();
        // The service connection delivers no binder.
        shadowOf(harness.app).declareComponentUnbindable(new ComponentName(harness.app, CastSenderService.class));
        // A single empty file gives the image list exactly one row, at position 0.
        File photo = new File(harness.app.getExternalFilesDir(null), "a.jpg");
        photo.createNewFile();
        MediaStoreStandIn.play(photo);
        ActivityController<AirFlyMainActivity> main = Robolectric.buildActivity(AirFlyMainActivity.class).setup();
        main.get().findViewById(R.id.refresh_list).performClick();
        main.get().findViewById(R.id.imageButtonCastScreen).performClick();
        ActivityController<ImageViewListActivity> list = Robolectric.buildActivity(ImageViewListActivity.class).setup();
        RecyclerView rows = list.get().findViewById(R.id.recyclerview);
        // A manual phone-sized layout is needed because the holder at position 0 exists only after
        // the RecyclerView has laid out its children.
        rows.layout(0, 0, 1080, 1920);
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        // One assertion covers both screens: neither may finish because of the taps made before
        // the service connected.
        assertFalse(main.get().isFinishing() || list.get().isFinishing());
    }
}
