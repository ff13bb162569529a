/*
 * Checks how the PianoMidi plugin reports audio outputs and when it forces the voice-communication
 * route during a lesson. Before each test, fake speaker, USB and wired outputs are registered with
 * ShadowAudioManager, a USB keyboard is plugged in, the activity starts and the page listens for
 * audioDevices. The route counts as applied when the mode is MODE_IN_COMMUNICATION, a
 * communication device is set and a voice-communication track is playing. The tests switch one
 * condition at a time (lesson, requested route, A2DP output, open keyboard, USB output, lifecycle)
 * and check that the route and the latest event follow.
 */
package com.galtelio.app;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.midi.MidiManager;

import com.galtelio.app.stubs.BleMidiKeyboard;
import com.galtelio.app.stubs.MidiKeyboards;
import com.galtelio.app.stubs.StubAudioTrack;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

import static com.galtelio.app.PianoMidiMidiTest.usb;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PianoMidiAudioTest {

    private final AudioManager audio =
        (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
    private final ShadowAudioManager shadowAudio = shadowOf(audio);
    /**
     * Every device is built without an id, which is why audioInfo lists each output with id 0.
     */
    private final AudioDeviceInfo speaker = device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, "Speaker");
    private final AudioDeviceInfo usbOut = device(AudioDeviceInfo.TYPE_USB_DEVICE, "FP-30");
    private final AudioDeviceInfo wired = device(AudioDeviceInfo.TYPE_WIRED_HEADSET, "Headset");
    private final AudioDeviceInfo a2dp = device(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, "Buds");
    private MidiKeyboards.Keyboard piano;
    private Page page;
    private String audioEvents;

    private static AudioDeviceInfo device(int type, String name) {
        AudioDeviceInfo d = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
        // The builder sets only the type, so the name is written straight into the device's port
        // object; the plugin then shows it, for example "FP-30" in the outputs list.
        ReflectionHelpers.setField(ReflectionHelpers.getField(d, "mPort"), "mName", name);
        return d;
    }

    @Before
    public void setUp() {
        Page.devices();
        // The USB output is listed but is not a communication device, so a forced route can only
        // pick speaker or wired; with both available the tests expect wired.
        shadowAudio.setOutputDevices(List.of(speaker, usbOut, wired));
        shadowAudio.setAvailableCommunicationDevices(List.of(speaker, wired));
        // Plugged in before launch, so the plugin can open it by id as soon as the page asks.
        piano = usb("Roland FP-30");
        page = Page.launch();
        audioEvents = page.listen("audioDevices");
    }

    private JSONObject answered(String id) {
        // answered() lets 200 ms of main-looper time pass before reading the answer, because the
        // reply waits on a probe track.
        page.pass(Duration.ofMillis(200));   // the probe track plays first
        return page.data(id);
    }

    private void openPiano() { page.data(page.call("open", "{\"id\":\"" + piano.info.getId() + "\"}")); }

    private void lesson(boolean on) { answered(page.call("setLessonActive", "{\"active\":" + on + "}")); }

    private boolean keeperPlaying() {
        // The keeper is any stub track that is playing with USAGE_VOICE_COMMUNICATION; none
        // playing means the route is released.
        for (AudioTrack t : StubAudioTrack.tracks) {
            if (t.getPlayState() == AudioTrack.PLAYSTATE_PLAYING
                && t.getAudioAttributes().getUsage() == AudioAttributes.USAGE_VOICE_COMMUNICATION) return true;
        }
        return false;
    }

    /** The route is forced (or not), and the page's last audioDevices event says so. */
    private void assertRoute(boolean applied, AudioDeviceInfo commDevice) throws Exception {
        assertEquals(applied ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL, audio.getMode());
        assertSame(commDevice, audio.getCommunicationDevice());
        assertEquals(applied, keeperPlaying());
        List<JSONObject> events = page.answers(audioEvents);
        // Reads the latest audioDevices delivery; this throws if no event has come at all, so
        // every call expects at least one.
        assertEquals(applied, events.get(events.size() - 1).getJSONObject("data").getBoolean("applied"));
    }

    @Test
    public void audioInfoDescribesOutputsAndState() throws Exception {
        // The probe track reports the speaker as its route, which audioInfo gives back as the
        // mediaDevice of type loa-may.
        ShadowAudioTrack.setRoutedDevice(speaker);
        openPiano();
        JSONObject info = answered(page.call("audioInfo", "{}"));
        assertEquals("[{\"id\":0,\"type\":\"loa-may\",\"name\":\"Speaker\"},{\"id\":0,\"type\":\"usb\",\"name\":\"FP-30\"},"
            + "{\"id\":0,\"type\":\"tai-nghe\",\"name\":\"Headset\"}]", info.getJSONArray("outputs").toString());
        assertEquals("loa-may", info.getJSONObject("mediaDevice").getString("type"));
        assertFalse(info.getBoolean("a2dp"));
        assertEquals(AudioManager.MODE_NORMAL, info.getInt("mode"));
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), info.getInt("volCallMax"));
        // With no setAudioRoute call the route is "phone", and applied stays false because no
        // lesson is active.
        assertEquals("phone", info.getString("route"));
        assertFalse(info.getBoolean("lesson"));
        assertTrue(info.getBoolean("midiUsb"));
        assertFalse(info.getBoolean("applied"));
        assertEquals(35, info.getInt("sdk"));
    }

    @Test
    public void lessonWithUsbPianoForcesCommunicationRoute() throws Exception {
        openPiano();
        lesson(true);
        assertRoute(true, wired);
        // Opening the keyboard and then starting the lesson yields exactly one audioDevices event,
        // sent when the route is applied.
        assertEquals(1, page.answers(audioEvents).size());
        assertEquals("tai-nghe", page.data(audioEvents).getJSONObject("commDevice").getString("type"));
    }

    @Test
    public void eachMissingConditionReleasesTheRoute() throws Exception {
        openPiano();
        lesson(true);
        lesson(false);
        assertRoute(false, null);
        lesson(true);
        assertRoute(true, wired);

        // Asking for the piano route releases the forced route, and an empty options object brings
        // back the default, which applies it again.
        answered(page.call("setAudioRoute", "{\"to\":\"piano\"}"));
        assertRoute(false, null);
        answered(page.call("setAudioRoute", "{}"));
        assertRoute(true, wired);

        // An A2DP output appearing releases the route, and removing it restores the route without
        // a new lesson call.
        shadowAudio.addOutputDevice(a2dp, true);
        page.settle();
        assertRoute(false, null);
        shadowAudio.removeOutputDevice(a2dp, true);
        page.settle();
        assertRoute(true, wired);

        page.data(page.call("close", "{}"));
        assertRoute(false, null);

        // The lesson is still active after close, so reopening the keyboard with only the speaker
        // available applies the route on the speaker.
        shadowAudio.setAvailableCommunicationDevices(List.of(speaker));
        openPiano();
        assertRoute(true, speaker);
        // Losing the USB output releases the route even though the keyboard is still open.
        shadowAudio.removeOutputDevice(usbOut, true);
        page.settle();
        assertRoute(false, null);
    }

    @Test
    public void pauseResumeAndDestroy() throws Exception {
        PianoMidiBluetoothTest.bluetoothReady();
        BleMidiKeyboard fp = new BleMidiKeyboard("AA:BB:CC:DD:EE:01", "FP-30");
        openPiano();
        lesson(true);
        // Pausing releases the route and resuming forces it again, because the lesson and keyboard
        // state outlive the pause.
        page.controller.pause();
        page.settle();
        assertRoute(false, null);
        page.controller.resume();
        page.settle();
        assertRoute(true, wired);

        page.data(page.call("connectBluetooth", "{\"address\":\"AA:BB:CC:DD:EE:01\"}"));
        page.call("scan", "{}");
        // Counted before destroy, to show that tearing down sends no further audioDevices event.
        int events = page.answers(audioEvents).size();
        page.controller.destroy();
        page.settle();
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertFalse(keeperPlaying());
        assertEquals(events, page.answers(audioEvents).size());
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty());
        MidiManager midi = (MidiManager) RuntimeEnvironment.getApplication().getSystemService(Context.MIDI_SERVICE);
        // Only the USB keyboard remains registered, because destroy also closed the Bluetooth MIDI
        // device opened by connectBluetooth.
        assertEquals(1, midi.getDevices().length);   // the Bluetooth link was closed
    }
}
