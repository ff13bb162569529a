package com.galtelio.app.stubs;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.media.midi.IMidiManager;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the Android MIDI service with keyboards on it (Robolectric has none). Keyboards are
 * plugged in and out here; the shadows below give the platform's MidiManager, MidiDevice and
 * MidiOutputPort over them. A Bluetooth keyboard is listed only while a link to it is open, as the
 * platform's Bluetooth MIDI service does. A keyboard "plays" into every receiver connected to its
 * open output ports.
 */
public final class MidiKeyboards {

    private static final List<Keyboard> keyboards = new ArrayList<>();
    private static final Map<MidiManager.DeviceCallback, Handler> callbacks = new LinkedHashMap<>();
    private static int nextId;

    private MidiKeyboards() {}

    /** Starts the service, empty, and gives the device the MIDI feature. */
    public static void install(Application app) {
        keyboards.clear();
        callbacks.clear();
        nextId = 1;
        ShadowServiceManager.addBinderService("midi", IMidiManager.class,
            ReflectionHelpers.createNullProxy(IMidiManager.class));
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MIDI, true);
    }

    /** Plugs in a keyboard (a Bluetooth one comes into range) with these output ports and properties. */
    public static Keyboard plugIn(int type, int outputs, Bundle props) {
        Keyboard k = new Keyboard(new MidiDeviceInfo(type, nextId++, 0, outputs, new String[0],
            new String[outputs], props, false, MidiDeviceInfo.PROTOCOL_UNKNOWN));
        keyboards.add(k);
        if (type != MidiDeviceInfo.TYPE_BLUETOOTH) announce(k, true);
        return k;
    }

    /** Unplugs a keyboard (a Bluetooth one goes out of range): its ports go dead. */
    public static void unplug(Keyboard k) {
        keyboards.remove(k);
        k.ports.clear();
        if (k.listed()) announce(k, false);
        k.links = 0;
    }

    private static void announce(Keyboard k, boolean added) {
        for (Map.Entry<MidiManager.DeviceCallback, Handler> e : new ArrayList<>(callbacks.entrySet())) {
            MidiManager.DeviceCallback cb = e.getKey();
            post(e.getValue(), () -> {
                if (added) cb.onDeviceAdded(k.info); else cb.onDeviceRemoved(k.info);
            });
        }
    }

    private static void post(Handler h, Runnable r) {
        (h != null ? h : new Handler(Looper.getMainLooper())).post(r);
    }

    private static MidiDevice open(Keyboard k) {
        MidiDevice d = Shadow.newInstanceOf(MidiDevice.class);
        ReflectionHelpers.setField(d, "mDeviceInfo", k.info);
        ((StubMidiDevice) Shadow.extract(d)).keyboard = k;
        return d;
    }

    public static final class Keyboard {
        public final MidiDeviceInfo info;
        /** A busy keyboard refuses to be opened. */
        public boolean busy;
        private final List<StubMidiOutputPort> ports = new ArrayList<>();
        private int links; // open Bluetooth links

        private Keyboard(MidiDeviceInfo info) { this.info = info; }

        private boolean listed() {
            return info.getType() != MidiDeviceInfo.TYPE_BLUETOOTH || links > 0;
        }

        /** Sends these bytes, stamped with timestamp (ns), to every connected receiver. */
        public void play(long timestamp, int... bytes) throws IOException {
            byte[] msg = new byte[bytes.length];
            for (int i = 0; i < bytes.length; i++) msg[i] = (byte) bytes[i];
            for (StubMidiOutputPort p : new ArrayList<>(ports)) {
                for (MidiReceiver r : new ArrayList<>(p.receivers)) r.send(msg, 0, msg.length, timestamp);
            }
        }
    }

    @Implements(MidiManager.class)
    public static class StubMidiManager {

        @Implementation
        protected MidiDeviceInfo[] getDevices() {
            List<MidiDeviceInfo> out = new ArrayList<>();
            for (Keyboard k : keyboards) if (k.listed()) out.add(k.info);
            return out.toArray(new MidiDeviceInfo[0]);
        }

        @Implementation
        protected void registerDeviceCallback(MidiManager.DeviceCallback callback, Handler handler) {
            callbacks.put(callback, handler);
        }

        @Implementation
        protected void unregisterDeviceCallback(MidiManager.DeviceCallback callback) {
            callbacks.remove(callback);
        }

        @Implementation
        protected void openDevice(MidiDeviceInfo info, MidiManager.OnDeviceOpenedListener listener,
                                  Handler handler) {
            Keyboard found = null;
            for (Keyboard k : keyboards) if (k.info.getId() == info.getId() && k.listed()) found = k;
            Keyboard k = found;
            post(handler, () -> listener.onDeviceOpened(k == null || k.busy ? null : open(k)));
        }

        @Implementation
        protected void openBluetoothDevice(BluetoothDevice device,
                                           MidiManager.OnDeviceOpenedListener listener, Handler handler) {
            for (Keyboard k : keyboards) {
                Object bt = k.info.getProperties().get(MidiDeviceInfo.PROPERTY_BLUETOOTH_DEVICE);
                if (!(bt instanceof BluetoothDevice)
                    || !((BluetoothDevice) bt).getAddress().equals(device.getAddress())) continue;
                if (k.busy) { post(handler, () -> listener.onDeviceOpened(null)); return; }
                if (k.links++ == 0) announce(k, true);
                post(handler, () -> listener.onDeviceOpened(open(k)));
                return;
            }
            // No such keyboard in range: like a keyboard that never answers, no reply comes.
        }
    }

    @Implements(MidiDevice.class)
    public static class StubMidiDevice {
        Keyboard keyboard;
        private boolean closed;

        @Implementation
        protected MidiOutputPort openOutputPort(int portNumber) {
            if (closed || portNumber < 0 || portNumber >= keyboard.info.getOutputPortCount()
                || !keyboards.contains(keyboard)) return null;
            MidiOutputPort port = Shadow.newInstanceOf(MidiOutputPort.class);
            StubMidiOutputPort s = Shadow.extract(port);
            s.keyboard = keyboard;
            keyboard.ports.add(s);
            return port;
        }

        @Implementation
        protected void close() {
            if (closed) return;
            closed = true;
            // The last Bluetooth link closed: the keyboard leaves the list.
            if (keyboard.info.getType() == MidiDeviceInfo.TYPE_BLUETOOTH && keyboard.links > 0
                && --keyboard.links == 0) announce(keyboard, false);
        }
    }

    @Implements(MidiOutputPort.class)
    public static class StubMidiOutputPort {
        Keyboard keyboard;
        final List<MidiReceiver> receivers = new ArrayList<>();

        @Implementation
        protected void onConnect(MidiReceiver receiver) { receivers.add(receiver); }

        @Implementation
        protected void onDisconnect(MidiReceiver receiver) { receivers.remove(receiver); }

        @Implementation
        protected void close() {
            receivers.clear();
            keyboard.ports.remove(this);
        }
    }
}
