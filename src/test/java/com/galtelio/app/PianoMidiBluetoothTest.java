package com.galtelio.app;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;

import com.galtelio.app.stubs.BleMidiKeyboard;
import com.galtelio.app.stubs.MidiKeyboards;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import static com.galtelio.app.PianoMidiMidiTest.events;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PianoMidiBluetoothTest {

    /**
     * Both permissions are requested together in this order, which the comparison with the
     * requested list relies on.
     */
    private static final String[] SCAN = {
        Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT };

    private final Application app = RuntimeEnvironment.getApplication();
    private Page page;
    private BleMidiKeyboard fp;

    /** A phone with BLE, Bluetooth on and the scan permissions granted. */
    static void bluetoothReady() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(SCAN);
    }

    @Before
    public void setUp() {
        Page.devices();
        bluetoothReady();
        // Made fresh in each test, after Page.devices() has reset the MIDI service it registers
        // with.
        fp = new BleMidiKeyboard("AA:BB:CC:DD:EE:01", "FP-30");
    }

    private ShadowBluetoothLeScanner scanner() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
    }

    private String connect(String address) {
        // Posts the call and settles, but returns only the callback id; the caller reads the
        // answer or error.
        return page.call("connectBluetooth", "{\"address\":\"" + address + "\"}");
    }

    @Test
    public void scanReportsKeyboardsOnceAndEndsOnTime() throws Exception {
        // An empty advertised name is reported as "Đàn Bluetooth".
        BleMidiKeyboard other = new BleMidiKeyboard("AA:BB:CC:DD:EE:02", "");
        page = Page.launch();
        String found = page.listen("bleFound");
        String scan = page.call("scan", "{\"ms\":500}");
        fp.advertise();
        // The same keyboard advertising twice gives only one bleFound event, so the list shows one
        // entry per address, in the order first seen.
        fp.advertise();
        other.advertise();
        page.settle();
        assertEquals(List.of("{\"address\":\"AA:BB:CC:DD:EE:01\",\"name\":\"FP-30\"}",
            "{\"address\":\"AA:BB:CC:DD:EE:02\",\"name\":\"Đàn Bluetooth\"}"), events(page, found));
        // The requested 500 ms is raised to 1000 ms: there is no answer at 999 ms and one at
        // exactly 1000 ms, carrying both keyboards.
        page.pass(Duration.ofMillis(999));
        assertNull(page.answer(scan));
        page.pass(Duration.ofMillis(1));
        assertEquals(2, page.data(scan).getJSONArray("found").length());
        assertTrue(scanner().getActiveScans().isEmpty());
    }

    @Test
    public void scanAsksForBluetoothPermissionFirst() {
        // The first pass denies the permission request and expects PERMISSION; the second grants
        // it, and the same scan call then starts a real scan.
        shadowOf(app).denyPermissions(SCAN);
        for (boolean granted : new boolean[] { false, true }) {
            page = Page.launch();
            String scan = page.call("scan", "{}");
            ShadowActivity.PermissionsRequest asked = shadowOf(page.activity).getLastRequestedPermission();
            assertEquals(List.of(SCAN), List.of(asked.requestedPermissions));
            if (granted) shadowOf(app).grantPermissions(SCAN);
            int g = granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            // The request code from the activity is handed back, so the result reaches the pending
            // scan call.
            page.activity.onRequestPermissionsResult(asked.requestCode, SCAN, new int[] { g, g });
            page.settle();
            if (!granted) assertEquals("PERMISSION", page.error(scan));
            else assertEquals(1, scanner().getActiveScans().size());
        }
    }

    @Test
    public void scanRefusalsFailureAndLongestTime() throws Exception {
        page = Page.launch();
        // The requested 60000 ms is capped at 30000 ms: there is no answer at 29999 ms and one at
        // 30000 ms.
        String scan = page.call("scan", "{\"ms\":60000}");
        page.pass(Duration.ofMillis(29999));
        assertNull(page.answer(scan));
        page.pass(Duration.ofMillis(1));
        page.data(scan);

        scan = page.call("scan", "{}");
        // A scan failure reported by the system rejects the pending scan call with UNAVAILABLE.
        scanner().getActiveScans().get(0).scanCallback().onScanFailed(2);
        page.settle();
        assertEquals("UNAVAILABLE", page.error(scan));

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertEquals("BT_OFF", page.error(page.call("scan", "{}")));
        assertEquals("BT_OFF", page.error(connect("AA:BB:CC:DD:EE:01")));
        // The adapter is still off here, yet both calls report NO_BLE, so a missing BLE feature is
        // checked before the adapter state.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        assertEquals("NO_BLE", page.error(page.call("scan", "{}")));
        assertEquals("NO_BLE", page.error(connect("AA:BB:CC:DD:EE:01")));
    }

    @Test
    public void stopScanAnswersWithWhatWasFound() throws Exception {
        page = Page.launch();
        String scan = page.call("scan", "{}");
        fp.advertise();
        page.settle();
        // stopScan resolves on its own, and the pending scan call then resolves with what was
        // found so far.
        page.data(page.call("stopScan", "{}"));
        assertEquals("[{\"address\":\"AA:BB:CC:DD:EE:01\",\"name\":\"FP-30\"}]",
            page.data(scan).getJSONArray("found").toString());
        assertTrue(scanner().getActiveScans().isEmpty());
    }

    @Test
    public void connectBluetoothThenOpenDeliversNotes() throws Exception {
        page = Page.launch();
        String notes = page.listen("note");
        String first = page.post("connectBluetooth", "{\"address\":\"AA:BB:CC:DD:EE:01\"}");
        // Both calls are posted before anything runs; they resolve with identical data, so both
        // are answered from the same link.
        String second = page.post("connectBluetooth", "{\"address\":\"AA:BB:CC:DD:EE:01\"}");
        page.settle();
        JSONObject linked = page.data(first);
        assertEquals(linked.toString(), page.data(second).toString());
        assertEquals("FP-30", linked.getString("name"));
        page.data(page.call("open", "{\"id\":\"" + linked.getString("id") + "\"}"));
        // Once the linked keyboard is opened by the returned id, its notes reach the page just
        // like those of a wired keyboard.
        fp.midi.play(0, 0x90, 0x3C, 0x40);
        page.settle();
        assertEquals(1, events(page, notes).size());
    }

    @Test
    public void connectReusesLinkTimesOutAndRefusesBadAddress() throws Exception {
        page = Page.launch();
        String id = page.data(connect("AA:BB:CC:DD:EE:01")).getString("id");
        // The second connect still returns the same id, which shows the existing link is reused
        // and no new one is opened.
        fp.midi.busy = true;                 // a new link would now fail
        assertEquals(id, page.data(connect("AA:BB:CC:DD:EE:01")).getString("id"));
        // The lowercase form of the same address is refused with UNAVAILABLE.
        assertEquals("UNAVAILABLE", page.error(connect("aa:bb:cc:dd:ee:01")));
        String silent = connect("AA:BB:CC:DD:EE:09");
        // An address that never advertises fails with TIMEOUT after exactly 20000 ms.
        page.pass(Duration.ofMillis(19999));
        assertNull(page.answer(silent));
        page.pass(Duration.ofMillis(1));
        assertEquals("TIMEOUT", page.error(silent));
    }

    @Test
    public void disconnectBluetoothClosesLinkAndDetaches() throws Exception {
        page = Page.launch();
        String notes = page.listen("note");
        String removed = page.listen("deviceRemoved");
        String id = page.data(connect("AA:BB:CC:DD:EE:01")).getString("id");
        page.data(page.call("open", "{\"id\":\"" + id + "\"}"));
        // Disconnecting closes the link: notes stop, one deviceRemoved event is sent, and the list
        // no longer shows the keyboard.
        page.data(page.call("disconnectBluetooth", "{\"address\":\"AA:BB:CC:DD:EE:01\"}"));
        fp.midi.play(0, 0x90, 0x3C, 0x40);
        page.settle();
        assertTrue(events(page, notes).isEmpty());
        assertEquals(1, events(page, removed).size());
        assertEquals(0, page.data(page.call("list", "{}")).getJSONArray("devices").length());
    }

    @Test
    public void removedKeyboardDropsHeldLink() throws Exception {
        page = Page.launch();
        page.data(connect("AA:BB:CC:DD:EE:01"));
        // Removing the MIDI device makes the plugin drop its held link, so the next connect to the
        // same address opens a new one instead of reusing the old one.
        MidiKeyboards.unplug(fp.midi);       // switched off
        page.settle();
        fp = new BleMidiKeyboard("AA:BB:CC:DD:EE:01", "FP-30");
        JSONObject again = page.data(connect("AA:BB:CC:DD:EE:01"));
        // The id comes from the newly registered MIDI device and not from the dropped one.
        assertEquals(String.valueOf(fp.midi.info.getId()), again.getString("id"));
    }
}
