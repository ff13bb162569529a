package com.galtelio.app.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Bundle;
import android.media.midi.MidiDeviceInfo;

import java.nio.charset.StandardCharsets;

import org.robolectric.shadows.ShadowBluetoothLeScanner;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for a Bluetooth LE MIDI keyboard: it advertises the BLE-MIDI service and its name to the
 * running scans whose filters it matches (through Robolectric's Bluetooth shadows), and is a
 * Bluetooth keyboard of the MIDI service stand-in, opened by its address.
 */
public final class BleMidiKeyboard {

    private static final byte[] MIDI_SERVICE_LE = {   // 03B80E5A-EDE8-4B33-A751-6CE34EC4C700
        0x00, (byte) 0xC7, (byte) 0xC4, 0x4E, (byte) 0xE3, 0x6C, 0x51, (byte) 0xA7,
        0x33, 0x4B, (byte) 0xE8, (byte) 0xED, 0x5A, 0x0E, (byte) 0xB8, 0x03 };

    public final BluetoothDevice device;
    public final String name;
    public final MidiKeyboards.Keyboard midi;

    /** Switches the keyboard on near the phone: in range, not yet linked. */
    public BleMidiKeyboard(String address, String name) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        this.name = name;
        Bundle props = new Bundle();
        props.putString(MidiDeviceInfo.PROPERTY_NAME, name);
        props.putParcelable(MidiDeviceInfo.PROPERTY_BLUETOOTH_DEVICE, device);
        midi = MidiKeyboards.plugIn(MidiDeviceInfo.TYPE_BLUETOOTH, 1, props);
    }

    /** Sends one advertisement, which every matching running scan receives. */
    public void advertise() {
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        byte[] adv = new byte[2 + MIDI_SERVICE_LE.length + 2 + n.length];
        adv[0] = (byte) (1 + MIDI_SERVICE_LE.length);
        adv[1] = 0x07;                                  // complete list of 128-bit service UUIDs
        System.arraycopy(MIDI_SERVICE_LE, 0, adv, 2, MIDI_SERVICE_LE.length);
        adv[18] = (byte) (1 + n.length);
        adv[19] = 0x09;                                 // complete local name
        System.arraycopy(n, 0, adv, 20, n.length);
        ScanResult r = new ScanResult(device, ScanRecord.parseFromBytes(adv), -50, System.nanoTime());
        ShadowBluetoothLeScanner scanner =
            shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        for (ShadowBluetoothLeScanner.ScanParams p : scanner.getActiveScans()) {
            if (p.scanCallback() == null) continue;
            boolean match = p.scanFilters().isEmpty();
            for (ScanFilter f : p.scanFilters()) match |= f.matches(r);
            if (match) p.scanCallback().onScanResult(1, r);   // CALLBACK_TYPE_ALL_MATCHES
        }
    }
}
