package com.galtelio.app;

import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.media.midi.MidiDeviceInfo;
import android.os.Bundle;

import com.galtelio.app.stubs.MidiKeyboards;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PianoMidiMidiTest {

    private Page page;

    @Before
    public void setUp() { Page.devices(); }

    static Bundle props(String... keyValues) {
        Bundle b = new Bundle();
        // Reads key and value pairs; an odd number of arguments would index past the end of the
        // array.
        for (int i = 0; i < keyValues.length; i += 2) b.putString(keyValues[i], keyValues[i + 1]);
        return b;
    }

    static MidiKeyboards.Keyboard usb(String name) {
        // The count argument is 1 here; the tests that pass 0 show that such a keyboard is left
        // out of the list and raises no deviceAdded event.
        return MidiKeyboards.plugIn(MidiDeviceInfo.TYPE_USB, 1, props(MidiDeviceInfo.PROPERTY_NAME, name));
    }

    /**
     * Ids go to and from the page as strings of the MIDI device's numeric id.
     */
    static String id(MidiKeyboards.Keyboard k) { return String.valueOf(k.info.getId()); }

    /** The data of every delivery of a listened event, as "note velocity on t" lines for notes. */
    static List<String> events(Page page, String listenId) {
        List<String> out = new ArrayList<>();
        for (JSONObject a : page.answers(listenId)) {
            JSONObject d = a.optJSONObject("data");
            // A note delivery becomes one line such as "60 64 true 1.5", and any other event
            // becomes its JSON data.
            out.add(d.has("note") ? d.optInt("note") + " " + d.optInt("velocity") + " " + d.optBoolean("on")
                + " " + d.optDouble("t") : d.toString());
        }
        return out;
    }

    private String open(MidiKeyboards.Keyboard k) {
        return page.call("open", "{\"id\":\"" + id(k) + "\"}");
    }

    @Test
    public void infoTellsMidiAndBluetooth() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        page = Page.launch();
        assertEquals("{\"midi\":true,\"bluetooth\":true,\"bluetoothOn\":true}",
            page.data(page.call("info", "{}")).toString());

        // With MIDI, BLE and the adapter all off, info reports false for each field, and open is
        // refused with UNAVAILABLE.
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_MIDI, false);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        page = Page.launch();
        assertEquals("{\"midi\":false,\"bluetooth\":false,\"bluetoothOn\":false}",
            page.data(page.call("info", "{}")).toString());
        assertEquals("UNAVAILABLE", page.error(page.call("open", "{\"id\":\"1\"}")));
    }

    @Test
    public void listShowsKeyboardsWithOutputs() throws Exception {
        // The name is blank and the serial is padded, so the entry shows the product name "P-45"
        // and the serial trimmed to "123".
        MidiKeyboards.Keyboard a = MidiKeyboards.plugIn(MidiDeviceInfo.TYPE_USB, 1, props(
            MidiDeviceInfo.PROPERTY_NAME, " ", MidiDeviceInfo.PROPERTY_PRODUCT, "P-45",
            MidiDeviceInfo.PROPERTY_SERIAL_NUMBER, " 123 "));
        // Input only: this one is left out, so four plugged-in devices give three entries.
        MidiKeyboards.plugIn(MidiDeviceInfo.TYPE_USB, 0, props(MidiDeviceInfo.PROPERTY_NAME, "In only"));
        MidiKeyboards.Keyboard b = MidiKeyboards.plugIn(MidiDeviceInfo.TYPE_VIRTUAL, 2,
            props(MidiDeviceInfo.PROPERTY_MANUFACTURER, "Synth Co"));
        MidiKeyboards.Keyboard c = MidiKeyboards.plugIn(MidiDeviceInfo.TYPE_USB, 1, props());
        page = Page.launch();
        open(b);
        JSONArray list = page.data(page.call("list", "{}")).getJSONArray("devices");
        assertEquals(3, list.length());
        assertEquals("{\"id\":\"" + id(a) + "\",\"name\":\"P-45\",\"type\":\"usb\",\"serial\":\"123\",\"open\":false}",
            list.get(0).toString());
        // The manufacturer stands in for the missing name, no serial field appears when none is
        // set, and open is true only for the keyboard opened above.
        assertEquals("{\"id\":\"" + id(b) + "\",\"name\":\"Synth Co\",\"type\":\"virtual\",\"open\":true}",
            list.get(1).toString());
        // A device with no properties at all is named "Đàn MIDI".
        assertEquals("Đàn MIDI", list.getJSONObject(2).getString("name"));
        assertEquals(id(c), list.getJSONObject(2).getString("id"));
    }

    @Test
    public void openDeliversNotes() throws Exception {
        MidiKeyboards.Keyboard k = usb("P-45");
        page = Page.launch();
        String notes = page.listen("note");
        assertEquals("{\"id\":\"" + id(k) + "\",\"name\":\"P-45\"}", page.data(open(k)).toString());
        // A note-on with velocity 0 is reported as a release, and the timestamp 1_500_000 appears
        // as t 1.5, divided by one million.
        k.play(1_500_000, 0x90, 0x3C, 0x40, 0x3C, 0x00);
        page.settle();
        assertEquals(List.of("60 64 true 1.5", "60 0 false 1.5"), events(page, notes));
    }

    @Test
    public void openRefusesUnknownAndBusyAndKeepsTheOpenKeyboard() throws Exception {
        MidiKeyboards.Keyboard k = usb("P-45");
        MidiKeyboards.Keyboard busy = usb("Busy");
        busy.busy = true;
        page = Page.launch();
        String notes = page.listen("note");
        // Both an unknown number and a non-numeric id give UNAVAILABLE, while a device that is
        // present but busy gives BUSY.
        assertEquals("UNAVAILABLE", page.error(page.call("open", "{\"id\":\"99\"}")));
        assertEquals("UNAVAILABLE", page.error(page.call("open", "{\"id\":\"abc\"}")));
        assertEquals("BUSY", page.error(open(busy)));
        page.data(open(k));
        // Opening the keyboard that is already open succeeds without reopening it, and notes still
        // arrive only once.
        k.busy = true;                       // a reopen would now fail
        page.data(open(k));
        k.play(0, 0x90, 0x40, 0x7F);
        page.settle();
        assertEquals(1, events(page, notes).size());
    }

    @Test
    public void closeStopsNotes() throws Exception {
        MidiKeyboards.Keyboard k = usb("P-45");
        page = Page.launch();
        String notes = page.listen("note");
        page.data(open(k));
        page.data(page.call("close", "{}"));
        k.play(0, 0x90, 0x40, 0x7F);
        page.settle();
        assertTrue(events(page, notes).isEmpty());
        // After close the only keyboard is listed again with open false.
        assertFalse(page.data(page.call("list", "{}")).getJSONArray("devices").getJSONObject(0).getBoolean("open"));
    }

    @Test
    public void deviceEventsAndRemovalOfTheOpenKeyboard() throws Exception {
        page = Page.launch();
        String added = page.listen("deviceAdded");
        String removed = page.listen("deviceRemoved");
        MidiKeyboards.plugIn(MidiDeviceInfo.TYPE_USB, 0, props());   // no output: no event
        MidiKeyboards.Keyboard k = usb("P-45");
        page.settle();
        assertEquals(List.of("{\"id\":\"" + id(k) + "\",\"name\":\"P-45\",\"type\":\"usb\"}"), events(page, added));
        page.data(open(k));
        MidiKeyboards.unplug(k);
        page.settle();
        // The removal event has the same data as the addition event for the unplugged keyboard.
        assertEquals(events(page, added), events(page, removed));
        String info = page.call("audioInfo", "{}");
        // audioInfo answers only after 200 ms have passed, and then reports midiUsb false because
        // the open USB keyboard was detached.
        page.pass(Duration.ofMillis(200));
        assertFalse(page.data(info).getBoolean("midiUsb"));   // detached
    }
}
