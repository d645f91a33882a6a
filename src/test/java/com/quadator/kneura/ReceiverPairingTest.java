/*
 * Runs the main screen against receivers that AppHarness binds to separate loopback addresses. It
 * checks the receiver list, pairing and its storage in SharePrefHelper, casting to a stored
 * pairing, and the home screen's Next and Unpair buttons. Rows are found by the eight-digit hex
 * address each row shows, and the stored dotted form must match it, for example 7F000002 and
 * 127.0.0.2. setUp gives each test a fresh harness and tearDown closes it. The row and homeName
 * helpers read the main field, which each test sets by launching.
 */
package com.quadator.kneura;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Receiver list, pairing, the restored pairing and the home screen's Next and Unpair. */
@RunWith(RobolectricTestRunner.class)
public class ReceiverPairingTest {
    private AppHarness harness;
    private AirFlyMainActivity main;

    @Before
    public void setUp() throws Exception {
        harness = new AppHarness();
    }

    @After
    public void tearDown() {
        harness.close();
    }

    private SharePrefHelper prefs() {
        return SharePrefHelper.getInstance(harness.app);
    }

    /**
     * Returns the device-list row showing hexIp, or null when no row shows it. The waits in the
     * tests poll this helper.
     */
    private View row(String hexIp) {
        return AppHarness.row(main.findViewById(R.id.device_list), hexIp);
    }

    /**
     * The paired-name view exists only while the home layout is shown, so null means the list
     * layout is up.
     */
    private TextView homeName() {
        return main.findViewById(R.id.paired_class_name);
    }

    @Test
    public void receiverListShowsRunningReceiversAndDropsStoppedOnes() throws Exception {
        AppHarness.Receiver a = harness.receiver("--name", "Room A", "--bind", "127.0.0.2");
        AppHarness.Receiver b = harness.receiver("--name", "Room B", "--bind", "127.0.0.3");
        main = harness.launch();
        // Waits up to 4 s for the scan to list both receivers by their addresses.
        assertTrue(AppHarness.waitFor(() -> row("7F000002") != null && row("7F000003") != null, 4000));
        assertEquals("Room A", ((TextView) row("7F000002").findViewById(R.id.class_name)).getText().toString());
        assertEquals("Room B", ((TextView) row("7F000003").findViewById(R.id.class_name)).getText().toString());

        // Once Room B is stopped, a refresh must drop its row and keep Room A's.
        b.close();
        main.findViewById(R.id.refresh_list).performClick();
        assertTrue(AppHarness.waitFor(() -> row("7F000003") == null, 3000));
        assertNotNull(row("7F000002"));

        a.close();
        // The screen-cast button must also rescan, so stopping Room A and tapping it removes the
        // last row.
        main.findViewById(R.id.imageButtonCastScreen).performClick();
        assertTrue(AppHarness.waitFor(() -> row("7F000002") == null, 3000));
    }

    @Test
    public void pairSelectedReceiverOpensHomeAndStoresPairing() throws Exception {
        harness.receiver("--name", "Room A", "--bind", "127.0.0.2");
        main = harness.launch();
        assertTrue(AppHarness.waitFor(() -> row("7F000002") != null, 4000));

        main.findViewById(R.id.pair_btn).performClick();
        // Pairing with no radio selected only shows a toast and keeps the list screen.
        assertEquals("Please select a device", ShadowToast.getTextOfLatestToast());
        assertNull(homeName());

        row("7F000002").findViewById(R.id.select_device_radio).performClick();
        main.findViewById(R.id.pair_btn).performClick();
        AppHarness.idle(100);
        assertEquals("Room A", homeName().getText().toString());
        assertEquals("7F000002", ((TextView) main.findViewById(R.id.paired_class_ip)).getText().toString());
        // The stored name is the receiver's full entry, and only its name and address fields are
        // checked here. The hex address is also kept in dotted form.
        assertTrue(prefs().getPairedDeviceName().contains("|Room A|7F000002"));
        assertEquals("127.0.0.2", prefs().getDecimalIP());
    }

    @Test
    public void storedPairingOpensHomeAndCastsToPairedReceiver() throws Exception {
        AppHarness.Receiver a = harness.receiver("--name", "Room A", "--bind", "127.0.0.2");
        // With a pairing stored before launch, the app opens straight onto the home screen.
        prefs().setConnectedDeviceInfo(a.entry, "7F000002");
        main = harness.launch();
        assertEquals("Room A", homeName().getText().toString());

        // Casting needs the receiver of a scan, as after a real start.
        assertTrue(AppHarness.waitFor(() -> row("7F000002") != null, 4000));
        main.findViewById(R.id.casting).performClick();
        // Tapping casting asks for screen-capture consent. A RESULT_OK answer must open a session
        // on the receiver and leave the screen connected.
        Intent consent = harness.nextStartedActivity(3000);
        assertNotNull("no screen capture request", consent);
        shadowOf(main).receiveResult(consent, Activity.RESULT_OK, new Intent());
        assertTrue(a.waitLine("SESSION OPEN", 5000));
        assertTrue(AppHarness.waitFor(main::isConnected, 3000));
    }

    @Test
    public void nextKeepsPairingAndUnpairClearsIt() throws Exception {
        // An entry string and a hex address are enough for launch to open the home screen, with no
        // receiver running.
        prefs().setConnectedDeviceInfo("2|Room A|7F000002", "7F000002");
        main = harness.launch();
        // Next returns to the list screen but keeps the stored pairing.
        main.findViewById(R.id.next).performClick();
        assertTrue(AppHarness.waitFor(() -> homeName() == null, 2000));
        assertEquals("7F000002", prefs().getPairedDeviceIP());

        main.findViewById(R.id.pair_btn).performClick();
        AppHarness.idle(100);
        // Pair reopens the home screen with the stored selection. Unpair then clears the name, the
        // hex address and the dotted address.
        main.findViewById(R.id.unpair_btn).performClick();
        AppHarness.idle(100);
        assertNull(homeName());
        assertNull(prefs().getPairedDeviceName());
        assertNull(prefs().getPairedDeviceIP());
        assertNull(prefs().getDecimalIP());
    }

    @Test
    public void storedHexAddressIsKeptDotted() throws Exception {
        prefs();
        assertTrue(prefs().putDeviceIP("7F000002"));
        assertEquals("127.0.0.2", prefs().getDecimalIP());
        prefs().putDeviceIP("c0a8010a");
        assertEquals("192.168.1.10", prefs().getDecimalIP());
        prefs().putDeviceIP("FFFFFFFF");
        assertEquals("255.255.255.255", prefs().getDecimalIP());
    }

    @Test
    public void showReceiverKeysRowsByAddress() throws Exception {
        main = harness.launch();
        // An empty array leaves nothing to pair with, so the Pair button is hidden.
        main.showReceiver(new String[0]);
        assertEquals(View.GONE, main.findViewById(R.id.pair_btn).getVisibility());

        // Entries that share the address 7F000002 collapse into one row and the later name wins,
        // so three entries give two rows.
        main.showReceiver(new String[]{"2|Room A|7F000002", "9|Room A moved|7F000002", "3|Room B|7F000003"});
        AppHarness.idle(100);
        RecyclerView list = main.findViewById(R.id.device_list);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Room A moved", ((TextView) row("7F000002").findViewById(R.id.class_name)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.pair_btn).getVisibility());
    }

    @Test
    public void adapterChecksOnlyTheSelectedRow() throws Exception {
        prefs().setConnectedDeviceInfo("3|Room B|7F000003", "7F000003");
        main = harness.launch();
        main.findViewById(R.id.next).performClick();
        main.showReceiver(new String[]{"2|Room A|7F000002", "3|Room B|7F000003"});
        AppHarness.idle(100);
        // The stored pairing is checked at first.
        assertFalse(((RadioButton) row("7F000002").findViewById(R.id.select_device_radio)).isChecked());
        // After Next shows the list, the stored pairing's row starts out checked.
        assertTrue(((RadioButton) row("7F000003").findViewById(R.id.select_device_radio)).isChecked());

        // Tapping a row's device icon selects that row just as its radio does, and only one row
        // can be checked at a time.
        row("7F000002").findViewById(R.id.device_icon).performClick();
        AppHarness.idle(100);
        assertTrue(((RadioButton) row("7F000002").findViewById(R.id.select_device_radio)).isChecked());
        assertFalse(((RadioButton) row("7F000003").findViewById(R.id.select_device_radio)).isChecked());

        // Tapping the other radio moves the check back to that row.
        row("7F000003").findViewById(R.id.select_device_radio).performClick();
        AppHarness.idle(100);
        assertFalse(((RadioButton) row("7F000002").findViewById(R.id.select_device_radio)).isChecked());
        assertTrue(((RadioButton) row("7F000003").findViewById(R.id.select_device_radio)).isChecked());
    }
}
