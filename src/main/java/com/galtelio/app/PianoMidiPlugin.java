/*
 * Bridges a Capacitor web layer to Android MIDI, Bluetooth LE scanning and connecting, and audio
 * routing, under the plugin name PianoMidi. Most JS-facing methods post their work to a
 * main-looper Handler, and the MIDI and audio device callbacks are registered on that same
 * handler, so session fields such as openId, openPorts, bleDevices and route are changed from the
 * main thread. Opening a keyboard, whether a USB device or an already linked BLE device, connects
 * a NoteReceiver to each of its output ports, and each receiver parses incoming bytes into "note"
 * events. applyRoute runs again after every open or close, lesson toggle, route change, audio
 * device change, pause and resume. It forces voice-communication mode only while a USB keyboard is
 * open during a lesson with route "phone".
 */
package com.galtelio.app;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Bridge MIDI/Bluetooth/âm thanh: android.media.midi + BLE + AudioManager. */
@CapacitorPlugin(
    name = "PianoMidi",
    permissions = {
        @Permission(alias = "bluetooth", strings = {
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
        }),
        @Permission(alias = "location", strings = { Manifest.permission.ACCESS_FINE_LOCATION }),
    }
)
public class PianoMidiPlugin extends Plugin {

    // === USB/đàn ===
    private MidiManager midi;
    // Kept so that handleOnDestroy can unregister it.
    private MidiManager.DeviceCallback deviceCallback;
    // MIDI open and device callbacks and audio device callbacks are delivered here, and plugin
    // methods post here, so the fields below are read and written on the main thread.
    private final Handler handler = new Handler(Looper.getMainLooper());
    // -1 means no session; otherwise it holds the MidiDeviceInfo id of the open keyboard, and
    // applyRouteInner requires it to be >= 0.
    private int openId = -1;
    private MidiDevice openDevice;
    private boolean ownsOpenDevice; // USB (openDevice) -> ta đóng; BLE thì KHÔNG
    // Ports of openDevice, each connected to its own NoteReceiver; a non-empty list is what lets
    // openMain treat the same id as already open.
    private final List<MidiOutputPort> openPorts = new ArrayList<>();
    // closeOpen increments it. openMain captures it before the async openDevice, and a callback
    // that sees a different value closes its device. For example, an open captures 3, then a close
    // moves it to 4, so the late device is closed and the call is rejected with BUSY.
    private int openGen = 0; // đếm callback mở-bất-đồng-bộ cũ bị vô hiệu
    // Set first in handleOnDestroy; late open callbacks, emit and applyRouteInner check it.
    private boolean destroyed = false;

    // === BLE ===
    private final Map<String, MidiDevice> bleDevices = new HashMap<>();
    // A key here means a connect to that address is in flight; every call in its list is settled
    // together by finishBle.
    private final Map<String, List<PluginCall>> pendingBle = new HashMap<>();

    // The call that is resolved with the found list when the scan ends; null when no scan is
    // running.
    private PluginCall scanCall;
    private ScanCallback scanCallback;
    // Delayed stop posted by startScan; stopScanInternal removes it when a scan ends early.
    private Runnable scanStop;
    // Insertion order keeps the "found" array in first-seen order, and the keys dedupe repeated
    // advertisements.
    private final Map<String, String> scanFound = new LinkedHashMap<>(); // mac -> tên

    // Scan results are limited to advertisements carrying this service UUID.
    private static final String BLE_MIDI_SERVICE = "03B80E5A-EDE8-4B33-A751-6CE34EC4C700";
    // Upper bound for the requested scan length, in milliseconds.
    private static final int SCAN_MAX_MS = 30000;
    // A BLE connect still pending after this many milliseconds rejects its calls with TIMEOUT.
    private static final long CONNECT_TIMEOUT_MS = 20000;

    // === âm thanh ===
    private static final String ROUTE_PHONE = "phone";
    private static final String ROUTE_PIANO = "piano";

    // Null when the service is missing; every audio path then returns early or reports
    // UNAVAILABLE.
    private AudioManager audio;
    private AudioDeviceCallback audioCallback;
    private AudioTrack keeper; // loa-không ảo: 0.5s im cho chế độ IN_COMMUNICATION sống
    // Only ROUTE_PHONE or ROUTE_PIANO; setAudioRoute maps any other value to phone.
    private String route = ROUTE_PHONE;
    private boolean lessonActive = false;
    private boolean openIsUsb = false;     // cổng đang mở là cáp USB
    private String openName = null;        // tên đàn đang mở, để đối cổng theo model
    private boolean routeApplied = false;  // ta có đang giữ giọng hội thoại không
    private boolean paused = false;

    @Override
    public void load() {
        Context ctx = getContext();
        loadAudio(ctx);
        if (!ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MIDI)) return;
        midi = (MidiManager) ctx.getSystemService(Context.MIDI_SERVICE);
        if (midi == null) return;

        deviceCallback = new MidiManager.DeviceCallback() {
            @Override public void onDeviceAdded(MidiDeviceInfo info) {
                // Only devices with output ports, which send notes to this app, are announced;
                // listMain uses the same filter.
                if (info.getOutputPortCount() > 0) emit("deviceAdded", describe(info));
            }
            @Override public void onDeviceRemoved(MidiDeviceInfo info) {
                // The session is closed before the removal event, so the JS side never sees a
                // removed device still marked open.
                if (info.getId() == openId) closeOpen();
                String addr = bluetoothAddress(info);
                // Drops a held BLE link for the removed device so that a later connect opens a
                // fresh one.
                if (addr != null) closeQuietly(bleDevices.remove(addr));
                if (info.getOutputPortCount() > 0) emit("deviceRemoved", describe(info));
            }
        };
        midi.registerDeviceCallback(deviceCallback, handler);
    }

    // ================= info / list / open / close (USB) =================

    @PluginMethod
    public void info(PluginCall call) {
        // Resolves synchronously without posting; it only reads feature flags and adapter state.
        JSObject r = new JSObject();
        r.put("midi", midi != null);
        r.put("bluetooth", hasBle());
        BluetoothAdapter adapter = adapter();
        r.put("bluetoothOn", adapter != null && adapter.isEnabled());
        call.resolve(r);
    }

    @PluginMethod
    public void list(PluginCall call) {
        // Posted so that the openId comparison in listMain reads state on the handler thread.
        handler.post(() -> listMain(call));
    }

    private void listMain(PluginCall call) {
        JSArray arr = new JSArray();
        if (midi != null) {
            for (MidiDeviceInfo info : midi.getDevices()) {
                if (info.getOutputPortCount() <= 0) continue;
                JSObject o = describe(info);
                // Marks the device whose id matches the current session.
                o.put("open", info.getId() == openId);
                arr.put(o);
            }
        }
        JSObject r = new JSObject();
        r.put("devices", arr);
        call.resolve(r);
    }

    @PluginMethod
    public void open(PluginCall call) {
        handler.post(() -> openMain(call));
    }

    private void openMain(PluginCall call) {
        if (midi == null) {
            call.reject("Máy chưa hỗ trợ đàn MIDI", "UNAVAILABLE");
            return;
        }
        // A missing or non-numeric id parses to -1, which findInfo turns into the UNAVAILABLE
        // rejection.
        int id = parseId(call.getString("id"));
        MidiDeviceInfo info = findInfo(id);
        if (info == null) {
            call.reject("Không thấy đàn", "UNAVAILABLE");
            return;
        }
        // Reopening the current device resolves immediately and keeps the existing ports.
        if (info.getId() == openId && !openPorts.isEmpty()) {
            call.resolve(result(info));
            return;
        }
        // Also bumps openGen, so an earlier open still waiting on its callback will discard its
        // device.
        closeOpen();

        // Đàn Bluetooth đã kết nối và đang giữ sẵn -> dùng lại, không mở thiết bị mới.
        MidiDevice held = heldBluetooth(info);
        // A held BLE device is attached with owns=false, so closing the session later leaves the
        // link in bleDevices.
        if (held != null) {
            attach(held, /*owns=*/ false, info, call);
            return;
        }
        // Snapshot compared inside the async callback; any closeOpen in between invalidates this
        // open.
        int gen = openGen;
        midi.openDevice(info, device -> {
            if (gen != openGen || destroyed) { // đã đổi máy / tab đã đóng
                closeQuietly(device);
                call.reject("Đàn đang bận", "BUSY");
                return;
            }
            // openDevice reports failure with a null device; this is treated as the keyboard being
            // busy.
            if (device == null) {
                call.reject("Đàn đang bận", "BUSY");
                return;
            }
            attach(device, /*owns=*/ true, info, call);
        }, handler);
    }

    @PluginMethod
    public void close(PluginCall call) {
        handler.post(() -> closeMain(call));
    }

    private void closeMain(PluginCall call) {
        closeOpen();
        call.resolve();
    }

    private void attach(MidiDevice device, boolean owns, MidiDeviceInfo info, PluginCall call) {
        // Clears any session set up between openMain and this callback so that only this device's
        // ports are tracked.
        closeOpen();
        List<MidiOutputPort> ports = new ArrayList<>();
        // Tries every output port index; ports that return null are skipped, and one open port is
        // enough to succeed.
        for (int i = 0; i < info.getOutputPortCount(); i++) {
            MidiOutputPort port = device.openOutputPort(i);
            if (port != null) {
                port.connect(new NoteReceiver());
                ports.add(port);
            }
        }
        // With no usable port, an owned USB device is closed, but a held BLE device stays linked.
        if (ports.isEmpty()) {
            if (owns) closeQuietly(device);
            call.reject("Đàn đang bận", "BUSY");
            return;
        }
        openDevice = device;
        ownsOpenDevice = owns;
        openId = info.getId();
        // Feeds applyRouteInner, which forces routing only for USB keyboards.
        openIsUsb = info.getType() == MidiDeviceInfo.TYPE_USB;
        // Used by pianoUsbOut to pick the USB audio output whose product name matches this
        // keyboard.
        openName = nameOf(info);
        openPorts.addAll(ports);
        call.resolve(result(info));
        // Runs after resolve; it may switch to communication mode now that a USB keyboard is open.
        applyRoute();
    }

    private void closeOpen() {
        // Invalidates any open still waiting on its callback, even when there is no session to
        // close.
        openGen++;
        for (MidiOutputPort p : openPorts) closeQuietly(p);
        openPorts.clear();
        // Only owned devices are closed; BLE devices belong to bleDevices.
        if (openDevice != null && ownsOpenDevice) closeQuietly(openDevice);
        openDevice = null;
        ownsOpenDevice = false;
        openId = -1;
        openIsUsb = false;
        openName = null;
        applyRoute(); // không còn đàn USB -> trả lại điện thoại
    }

    // ================= scan / connectBluetooth / disconnectBluetooth =================

    @PluginMethod
    public void scan(PluginCall call) {
        handler.post(() -> scanMain(call));
    }

    private void scanMain(PluginCall call) {
        if (!hasBle() || midi == null) {
            call.reject("Máy chưa hỗ trợ Bluetooth MIDI", "NO_BLE");
            return;
        }
        // Scanning requires BLUETOOTH_SCAN and BLUETOOTH_CONNECT on SDK 31+, or fine location on
        // older releases.
        if (!scanGranted()) {
            // SDK >= 31 xin quyền Bluetooth, cũ hơn xin quyền vị trí
            String alias = Build.VERSION.SDK_INT >= 31 ? "bluetooth" : "location";
            // Capacitor keeps the call and invokes scanPermissions with it once the user answers.
            requestPermissionForAlias(alias, call, "scanPermissions");
            return;
        }
        startScan(call);
    }

    @PermissionCallback
    private void scanPermissions(PluginCall call) {
        if (!scanGranted()) {
            call.reject("Chưa được phép dùng Bluetooth", "PERMISSION");
            return;
        }
        startScan(call);
    }

    private void startScan(PluginCall call) {
        // Checks run in order: adapter, enabled, location, scanner. Each failure rejects with its
        // own code before any scan state changes.
        BluetoothAdapter adapter = adapter();
        if (adapter == null) {
            call.reject("Máy chưa hỗ trợ Bluetooth MIDI", "NO_BLE");
            return;
        }
        if (!adapter.isEnabled()) {
            call.reject("Bluetooth đang tắt", "BT_OFF");
            return;
        }
        // Vị trí tắt thì quét không thấy gì — báo lỗi ngay.
        if (!locationOn()) {
            call.reject("Vị trí đang tắt", "LOCATION_OFF");
            return;
        }
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            call.reject("Bluetooth đang tắt", "BT_OFF");
            return;
        }
        // Runs before scanFound is cleared, so the earlier call is resolved with what it had
        // found.
        stopScanInternal(/*resolve=*/ true); // hủy quét trước còn dở, trả kết quả cho call cũ

        // Clamped to 1000–30000 ms: 500 becomes 1000, 60000 becomes 30000, and a missing value
        // gives 10000.
        int wanted = call.getInt("ms", 10000);
        int ms = Math.max(1000, Math.min(SCAN_MAX_MS, wanted));
        scanFound.clear();
        scanCall = call;
        scanCallback = new ScanCallback() {
            @Override public void onScanResult(int callbackType, ScanResult result) {
                found(result);
            }
            @Override public void onBatchScanResults(List<ScanResult> results) {
                for (ScanResult r : results) found(r);
            }
            @Override public void onScanFailed(int errorCode) {
                // Captured because stopScanInternal nulls scanCall; stopping without resolving
                // lets this call be rejected instead.
                PluginCall c = scanCall;
                stopScanInternal(/*resolve=*/ false);
                if (c != null) c.reject("Chưa quét được", "UNAVAILABLE");
            }
        };
        ScanFilter filter = new ScanFilter.Builder()
            .setServiceUuid(ParcelUuid.fromString(BLE_MIDI_SERVICE))
            .build();
        ScanSettings settings = new ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build();
        try {
            // Throws SecurityException when permission is missing at runtime despite the earlier
            // checks.
            scanner.startScan(Collections.singletonList(filter), settings, scanCallback);
        } catch (SecurityException e) {
            // Thiếu quyền Bluetooth -> reject ngay.
            scanCallback = null;
            scanCall = null;
            call.reject("Chưa được phép dùng Bluetooth", "PERMISSION");
            return;
        }
        scanStop = () -> stopScanInternal(/*resolve=*/ true);
        // Ends the scan after ms and resolves the call with the collected list.
        handler.postDelayed(scanStop, ms);
    }

    private void found(ScanResult r) {
        BluetoothDevice d = r.getDevice();
        if (d == null) return;
        String addr = d.getAddress();
        // The first result for an address wins; later advertisements from the same device, even
        // with a name, are ignored.
        if (addr == null || scanFound.containsKey(addr)) return;
        ScanRecord rec = r.getScanRecord();
        String name = rec != null ? rec.getDeviceName() : null;
        // Advertisements without a device name get a fixed fallback label.
        if (name == null || name.isEmpty()) name = "Đàn Bluetooth";
        scanFound.put(addr, name);
        JSObject e = new JSObject();
        e.put("address", addr);
        e.put("name", name);
        emit("bleFound", e);
    }

    @PluginMethod
    public void stopScan(PluginCall call) {
        handler.post(() -> stopScanMain(call));
    }

    private void stopScanMain(PluginCall call) {
        // Resolves any running scan's own call as well as this stopScan call.
        stopScanInternal(/*resolve=*/ true);
        call.resolve();
    }

    // With no scan running, it only clears fields and resolves nothing; with resolve=false, the
    // pending call is dropped so that the caller can reject it.
    private void stopScanInternal(boolean resolve) {
        if (scanStop != null) handler.removeCallbacks(scanStop);
        scanStop = null;
        if (scanCallback != null) {
            BluetoothAdapter a = adapter();
            if (a != null) {
                try {
                    // The scanner lookup returns null when Bluetooth is off, so both conditions
                    // are checked before stopping.
                    if (a.isEnabled() && a.getBluetoothLeScanner() != null) {
                        a.getBluetoothLeScanner().stopScan(scanCallback);
                    }
                } catch (SecurityException | IllegalStateException ignored) {
                    // bỏ qua: là bước dọn, không được ném xuống luồng JS
                }
            }
        }
        scanCallback = null;
        PluginCall c = scanCall;
        scanCall = null;
        // Results come from scanFound, which startScan clears only when a new scan begins.
        if (c != null && resolve) {
            JSArray arr = new JSArray();
            for (Map.Entry<String, String> en : scanFound.entrySet()) {
                JSObject o = new JSObject();
                o.put("address", en.getKey());
                o.put("name", en.getValue());
                arr.put(o);
            }
            JSObject r = new JSObject();
            r.put("found", arr);
            c.resolve(r);
        }
    }

    @PluginMethod
    public void connectBluetooth(PluginCall call) {
        handler.post(() -> connectBluetoothMain(call));
    }

    private void connectBluetoothMain(PluginCall call) {
        if (!hasBle() || midi == null) {
            call.reject("Máy chưa hỗ trợ Bluetooth MIDI", "NO_BLE");
            return;
        }
        // Unlike scan, no permission prompt is shown here; a missing CONNECT permission rejects at
        // once.
        if (!connectGranted()) {
            call.reject("Chưa được phép dùng Bluetooth", "PERMISSION");
            return;
        }
        doConnect(call);
    }

    private void doConnect(PluginCall call) {
        String address = call.getString("address");
        BluetoothAdapter adapter = adapter();
        if (adapter == null) {
            call.reject("Máy chưa hỗ trợ Bluetooth MIDI", "NO_BLE");
            return;
        }
        if (!adapter.isEnabled()) {
            call.reject("Bluetooth đang tắt", "BT_OFF");
            return;
        }
        // Rejects null or malformed MAC strings before getRemoteDevice, which needs a valid
        // address.
        if (address == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            call.reject("Không thấy đàn", "UNAVAILABLE");
            return;
        }
        MidiDevice held = bleDevices.get(address);
        // Reuses the existing link and resolves with its info without reconnecting.
        if (held != null) { // đã link từ trước
            call.resolve(result(held.getInfo()));
            return;
        }
        List<PluginCall> waiting = pendingBle.get(address);
        // A second connect to the same address joins the queue and is settled by the same
        // finishBle.
        if (waiting != null) { // đang link, nhờ trả sau
            waiting.add(call);
            return;
        }
        List<PluginCall> fresh = new ArrayList<>();
        fresh.add(call);
        pendingBle.put(address, fresh);

        // The running scan's call is resolved with its results before the connection attempt.
        stopScanInternal(/*resolve=*/ true); // dừng quét trước khi kết nối
        BluetoothDevice dev = adapter.getRemoteDevice(address);
        // One-element array so that both lambdas can share the flag; whichever of timeout or
        // callback sets it first settles the calls, and the other does nothing.
        boolean[] done = { false };
        Runnable timeout = () -> {
            if (done[0]) return;
            done[0] = true;
            finishBle(address, null, "Đàn chưa trả lời", "TIMEOUT");
        };
        handler.postDelayed(timeout, CONNECT_TIMEOUT_MS);
        try {
            midi.openBluetoothDevice(dev, device -> {
                // Cancels the timeout as soon as any result arrives, including a late one.
                handler.removeCallbacks(timeout);
                // A device arriving after the timeout or after destroy is closed, since its calls
                // are already settled.
                if (done[0] || destroyed) {
                    closeQuietly(device);
                    return;
                }
                done[0] = true;
                if (device == null) {
                    finishBle(address, null, "Chưa kết nối được", "UNAVAILABLE");
                    return;
                }
                // Stores the link before resolving so that open() can find it through
                // heldBluetooth.
                MidiDevice old = bleDevices.put(address, device);
                if (old != null && old != device) closeQuietly(old);
                finishBle(address, device, null, null);
            }, handler);
        } catch (SecurityException e) {
            // Thiếu quyền kết nối Bluetooth
            handler.removeCallbacks(timeout);
            done[0] = true;
            finishBle(address, null, "Chưa được phép dùng Bluetooth", "PERMISSION");
        }
    }

    private void finishBle(String address, MidiDevice device, String err, String code) {
        // Removing the entry first means a second finishBle for the same address finds null and
        // does nothing.
        List<PluginCall> calls = pendingBle.remove(address);
        if (calls == null) return;
        for (PluginCall c : calls) {
            if (device != null) c.resolve(result(device.getInfo()));
            else c.reject(err, code);
        }
    }

    @PluginMethod
    public void disconnectBluetooth(PluginCall call) {
        handler.post(() -> disconnectBluetoothMain(call));
    }

    private void disconnectBluetoothMain(PluginCall call) {
        String address = call.getString("address");
        // A missing address or an unknown device still resolves, as a no-op.
        MidiDevice d = address != null ? bleDevices.remove(address) : null;
        if (d != null) {
            // Ends the session first; closeOpen skips the device because it is not owned, and the
            // next line closes it.
            if (d.getInfo().getId() == openId) closeOpen();
            closeQuietly(d);
        }
        call.resolve();
    }

    // ================= âm thanh =================

    private void loadAudio(Context ctx) {
        audio = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        if (audio == null) return;
        // Both added and removed events recompute routing and republish the audio state.
        audioCallback = new AudioDeviceCallback() {
            @Override public void onAudioDevicesAdded(AudioDeviceInfo[] added) { audioChanged(); }
            @Override public void onAudioDevicesRemoved(AudioDeviceInfo[] removed) { audioChanged(); }
        };
        audio.registerAudioDeviceCallback(audioCallback, handler);
    }

    private void audioChanged() {
        applyRoute();
        // Emitted every time; if routeApplied also flipped, applyRoute has already sent its own
        // event, so listeners can get two for one change.
        if (audio != null) emit("audioDevices", audioState());
    }

    @PluginMethod
    public void audioInfo(PluginCall call) {
        handler.post(() -> resolveAudio(call));
    }

    @PluginMethod
    public void setLessonActive(PluginCall call) {
        // The argument is read before posting; a missing value means false.
        boolean on = Boolean.TRUE.equals(call.getBoolean("active", false));
        handler.post(() -> {
            lessonActive = on;
            applyRoute();
            resolveAudio(call);
        });
    }

    @PluginMethod
    public void setAudioRoute(PluginCall call) {
        String to = call.getString("to", ROUTE_PHONE);
        handler.post(() -> {
            route = ROUTE_PIANO.equals(to) ? ROUTE_PIANO : ROUTE_PHONE;
            applyRoute();
            resolveAudio(call);
        });
    }

    private void resolveAudio(PluginCall call) {
        // audioState is captured now, and the call resolves about 200 ms later once the probe
        // reports the media device.
        if (audio == null) { call.reject("Không có âm thanh", "UNAVAILABLE"); return; }
        // Kèm thiết bị thật đang phát nhạc, dò bằng một track câm.
        final JSObject r = audioState();
        probeMediaDevice(d -> {
            if (d != null) r.put("mediaDevice", describeAudio(d));
            call.resolve(r);
        });
    }

    // Có cổng âm thanh USB ra hay không.
    private boolean hasUsbOut() { return pianoUsbOut() != null; }

    // Cổng USB khớp tên đàn đang mở (openName) nếu khớp được, không thì cổng USB đầu tiên.
    private AudioDeviceInfo pianoUsbOut() {
        if (audio == null) return null;
        String mc = openName == null ? null : openName.toLowerCase(java.util.Locale.ROOT);
        AudioDeviceInfo first = null;
        for (AudioDeviceInfo d : audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            // Only USB device and accessory types count; USB headsets are excluded.
            if (!isUsb(d.getType())) continue;
            if (first == null) first = d;
            CharSequence pn = d.getProductName();
            String p = pn == null ? "" : pn.toString().toLowerCase(java.util.Locale.ROOT).trim();
            if (mc != null && !p.isEmpty()
                && (p.contains(mc) || mc.contains(p))) return d;
        }
        return first;
    }

    // Any Bluetooth-class output, checked per SDK level for types added later, blocks forced
    // routing.
    private boolean hasBluetoothOut() {
        if (audio == null) return false;
        for (AudioDeviceInfo d : audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            int t = d.getType();
            if (t == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) return true;
            if (Build.VERSION.SDK_INT >= 28 && t == AudioDeviceInfo.TYPE_HEARING_AID) return true;
            if (Build.VERSION.SDK_INT >= 33 && t == AudioDeviceInfo.TYPE_BLE_BROADCAST) return true;
            if (Build.VERSION.SDK_INT >= 31
                && (t == AudioDeviceInfo.TYPE_BLE_HEADSET || t == AudioDeviceInfo.TYPE_BLE_SPEAKER)) return true;
        }
        return false;
    }

    private static boolean isUsb(int t) {
        return t == AudioDeviceInfo.TYPE_USB_DEVICE || t == AudioDeviceInfo.TYPE_USB_ACCESSORY;
    }

    // Kept separate from isUsb, so USB headsets neither enable forced routing nor set usbOut.
    private static boolean isUsbHeadset(int t) {
        return Build.VERSION.SDK_INT >= 26 && t == AudioDeviceInfo.TYPE_USB_HEADSET;
    }

    private static boolean isWired(int t) {
        return t == AudioDeviceInfo.TYPE_WIRED_HEADSET || t == AudioDeviceInfo.TYPE_WIRED_HEADPHONES;
    }

    /**
     * Ép (hoặc trả) định tuyến dựa trên {routeApplied, paused, destroyed,
     * lessonActive, openIsUsb, route}. Sau khi thử hết mới phát 'audioDevices'
     * đúng 1 lần nếu routeApplied ĐỔI — ngay cả khi releaseRoute() đã chạy giữa đường.
     */
    private void applyRoute() {
        if (audio == null) return;
        boolean before = routeApplied;
        try {
            applyRouteInner();
        } finally {
            if (routeApplied != before && !destroyed) emit("audioDevices", audioState());
        }
    }

    private void applyRouteInner() {
        // For example, a lesson on, a USB keyboard open, route phone, a USB audio output, no
        // Bluetooth output and not paused give true; plugging in Bluetooth headphones makes it
        // false and releases the route.
        boolean want = ROUTE_PHONE.equals(route)
            && !paused && !destroyed
            && lessonActive && openId >= 0 && openIsUsb
            && hasUsbOut()
            && !hasBluetoothOut();   // có đầu ra Bluetooth thì không ép
        try {
            if (want) {
                // Đặt chế độ hội thoại trước, rồi mới chọn thiết bị.
                if (audio.getMode() != AudioManager.MODE_IN_COMMUNICATION) {
                    audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
                }
                // SDK 31+ picks a communication device; older releases toggle the speakerphone
                // instead.
                if (Build.VERSION.SDK_INT >= 31) {
                    // Ưu tiên tai nghe có dây, không có thì loa máy.
                    AudioDeviceInfo pick = null;
                    // A wired headset ends the search at once; the built-in speaker is kept only
                    // as the first fallback.
                    for (AudioDeviceInfo d : audio.getAvailableCommunicationDevices()) {
                        if (isWired(d.getType())) { pick = d; break; }
                        if (d.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                            && pick == null) pick = d;
                    }
                    if (pick != null) audio.setCommunicationDevice(pick);
                } else {
                    boolean wired = false;
                    for (AudioDeviceInfo d : audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                        if (isWired(d.getType())) wired = true;
                    }
                    // Không có tai nghe dây thì bật loa ngoài.
                    audio.setSpeakerphoneOn(!wired);
                }
                // Set on every pass where want holds; startKeeper does nothing if the track
                // already exists.
                routeApplied = true;
                startKeeper();
                // While routing is forced, the volume keys adjust the music stream rather than the
                // call stream.
                volumeStream(AudioManager.STREAM_MUSIC);
            } else if (routeApplied) {
                releaseRoute();
            }
        } catch (RuntimeException e) {
            // lỗi định tuyến không được lòi ra cho caller: trả định tuyến về bình thường
            releaseRoute();
        }
    }

    private void releaseRoute() {
        // Cleared first so that applyRoute sees the change even if a later step throws.
        routeApplied = false;
        stopKeeper();
        if (audio != null) {
            try {
                // Each reset step has its own try, so a failure clearing the device still lets the
                // mode return to normal.
                if (Build.VERSION.SDK_INT >= 31) {
                    audio.clearCommunicationDevice();
                } else {
                    audio.setSpeakerphoneOn(false);
                }
            } catch (RuntimeException ignored) { }
            try {
                audio.setMode(AudioManager.MODE_NORMAL);
            } catch (RuntimeException ignored) { }
        }
        // Returns the volume keys to the system's default stream choice.
        volumeStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
    }

    private void volumeStream(int stream) {
        try {
            Activity a = getActivity();
            if (a != null) a.setVolumeControlStream(stream);
        } catch (RuntimeException ignored) { }
    }

    // Track hội thoại MONO 16-bit im lặng, lặp vô hạn, để giữ chế độ hội thoại sống.
    private void startKeeper() {
        // At most one keeper track exists at a time.
        if (keeper != null) return;
        try {
            // 16000 Hz over 8000 zero samples gives 0.5 s, or 16000 bytes of static buffer.
            int rate = 16000;
            short[] silence = new short[rate / 2]; // 0.5s
            AudioTrack t = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build())
                .setAudioFormat(new AudioFormat.Builder()
                    .setSampleRate(rate)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build())
                .setBufferSizeInBytes(silence.length * 2)
                .setTransferMode(AudioTrack.MODE_STATIC)
                .build();
            t.write(silence, 0, silence.length);
            // A loop count of -1 repeats the silent buffer indefinitely.
            t.setLoopPoints(0, silence.length, -1);
            t.setVolume(0f); // câm tuyệt đối, chỉ cần track sống
            t.play();
            // Assigned only after play succeeds; on failure keeper stays null and routing
            // continues without it.
            keeper = t;
        } catch (RuntimeException e) {
            keeper = null;
        }
    }

    private void stopKeeper() {
        if (keeper == null) return;
        try { keeper.stop(); } catch (RuntimeException ignored) { }
        keeper.release();
        keeper = null;
    }

    // Snapshot sent both in audioDevices events and in audio call results; only the
    // device-dependent fields are skipped when audio is null.
    private JSObject audioState() {
        JSObject r = new JSObject();
        JSArray outs = new JSArray();
        boolean usb = false;
        if (audio != null) {
            for (AudioDeviceInfo d : audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                outs.put(describeAudio(d));
                // Counts only isUsb types, matching hasUsbOut.
                if (isUsb(d.getType())) usb = true;
            }
            r.put("a2dp", hasBluetoothOut());
            r.put("mode", audio.getMode());
            r.put("volMusic", audio.getStreamVolume(AudioManager.STREAM_MUSIC));
            r.put("volMusicMax", audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            r.put("volCall", audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
            r.put("volCallMax", audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL));
            if (Build.VERSION.SDK_INT >= 31) {
                AudioDeviceInfo c = audio.getCommunicationDevice();
                if (c != null) r.put("commDevice", describeAudio(c));
            }
        }
        r.put("outputs", outs);
        r.put("usbOut", usb);
        r.put("route", route);
        r.put("lesson", lessonActive);
        r.put("midiUsb", openId >= 0 && openIsUsb); // chỉ để chẩn đoán
        r.put("applied", routeApplied);
        r.put("sdk", Build.VERSION.SDK_INT);
        r.put("model", Build.MANUFACTURER + " " + Build.MODEL);
        return r;
    }

    // Receives the probed device, or null when probing fails.
    private interface DeviceSink { void done(AudioDeviceInfo device); }

    // Phát một track nhạc câm ngắn rồi hỏi thiết bị mà nó được định tuyến tới.
    private void probeMediaDevice(DeviceSink sink) {
        final AudioTrack t;
        try {
            int rate = 44100;
            int minBuf = AudioTrack.getMinBufferSize(rate,
                AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
            t = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build())
                .setAudioFormat(new AudioFormat.Builder()
                    .setSampleRate(rate)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                    .build())
                .setBufferSizeInBytes(Math.max(minBuf, 16384))
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build();
            t.setVolume(0f);
            t.write(new short[4096], 0, 4096); // có dữ liệu để hệ thống chọn thiết bị
            t.play();
        } catch (RuntimeException e) {
            // The sink still gets one call, with null, so resolveAudio resolves without
            // mediaDevice.
            sink.done(null); // không tạo nổi track — chẩn đoán, không là một sự cố
            return;
        }
        // The delay gives the track time to be routed; the track is stopped and released before
        // the sink runs.
        handler.postDelayed(() -> {
            AudioDeviceInfo d = null;
            try { d = t.getRoutedDevice(); } catch (RuntimeException ignored) { }
            try { t.stop(); } catch (RuntimeException ignored) { }
            t.release();
            sink.done(d);
        }, 200);
    }

    private static JSObject describeAudio(AudioDeviceInfo d) {
        JSObject o = new JSObject();
        o.put("id", d.getId());
        int t = d.getType();
        final String type;
        // Branch order matters: the USB device and accessory types match "usb" before the USB
        // headset check, and unknown types become "khac-" plus the raw type number.
        if (t == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) type = "loa-may";
        else if (t == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) type = "loa-thoai";
        else if (isUsb(t)) type = "usb";
        else if (isUsbHeadset(t)) type = "tai-nghe-usb";
        else if (isWired(t)) type = "tai-nghe";
        else if (t == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || t == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
            || (Build.VERSION.SDK_INT >= 31 && (t == AudioDeviceInfo.TYPE_BLE_HEADSET
                || t == AudioDeviceInfo.TYPE_BLE_SPEAKER)))
            type = "bluetooth";
        else type = "khac-" + t;
        o.put("type", type);
        CharSequence name = d.getProductName();
        o.put("name", name != null ? name.toString() : "");
        return o;
    }

    // ================= lifecycle =================

    @Override
    protected void handleOnPause() {
        // The flag is set at once, but the route change runs later on the handler.
        paused = true;
        handler.post(this::applyRoute);
        super.handleOnPause();
    }

    @Override
    protected void handleOnResume() {
        paused = false;
        handler.post(this::applyRoute);
        super.handleOnResume();
    }

    @Override
    protected void handleOnDestroy() {
        // Set first so that late open callbacks close their devices and emit stops sending events.
        destroyed = true;
        stopScanInternal(false);
        // Iterates over a copy because finishBle removes entries from pendingBle.
        for (String addr : new ArrayList<>(pendingBle.keySet())) {
            finishBle(addr, null, "Chưa kết nối được", "UNAVAILABLE");
        }
        closeOpen();
        // Closes every held BLE link, including one closeOpen left open because it was not owned.
        for (MidiDevice d : bleDevices.values()) closeQuietly(d);
        bleDevices.clear();
        if (midi != null && deviceCallback != null) {
            try { midi.unregisterDeviceCallback(deviceCallback); } catch (RuntimeException ignored) { }
        }
        deviceCallback = null;
        if (audio != null && audioCallback != null) {
            try { audio.unregisterAudioDeviceCallback(audioCallback); } catch (RuntimeException ignored) { }
        }
        audioCallback = null;
        // With destroyed true, want is false, so an applied route is released; no event is
        // emitted.
        applyRoute(); // destroyed -> trả định tuyến về bình thường
        super.handleOnDestroy();
    }

    // ================= helpers =================

    private void emit(String name, JSObject data) {
        // plugin đã hủy thì không phát sự kiện nữa
        if (destroyed || getBridge() == null) return;
        // Events are dispatched through the bridge's execute rather than on the calling thread.
        getBridge().execute(() -> notifyListeners(name, data));
    }

    /** Location phải bật mới quét được đàn. */
    private boolean locationOn() {
        if (Build.VERSION.SDK_INT >= 31) return true; // quét không cần location
        if (Build.VERSION.SDK_INT >= 28) {
            LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
            return lm == null || lm.isLocationEnabled();
        }
        try {
            return Settings.Secure.getInt(getContext().getContentResolver(),
                Settings.Secure.LOCATION_MODE) != Settings.Secure.LOCATION_MODE_OFF;
        } catch (Settings.SettingNotFoundException e) {
            return true;
        }
    }

    private boolean hasBle() {
        return getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    private BluetoothAdapter adapter() {
        BluetoothManager bm = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        return bm != null ? bm.getAdapter() : null;
    }

    private boolean granted(String perm) {
        return ContextCompat.checkSelfPermission(getContext(), perm) == PackageManager.PERMISSION_GRANTED;
    }

    // Mirrors the permission aliases: both Bluetooth permissions on SDK 31+, fine location below.
    private boolean scanGranted() {
        if (Build.VERSION.SDK_INT >= 31) {
            return granted(Manifest.permission.BLUETOOTH_SCAN)
                && granted(Manifest.permission.BLUETOOTH_CONNECT);
        }
        return granted(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private boolean connectGranted() {
        // Below SDK 31 no runtime connect permission exists, so this always passes there.
        return Build.VERSION.SDK_INT < 31 || granted(Manifest.permission.BLUETOOTH_CONNECT);
    }

    // " 5 " parses to 5; null or "abc" gives -1, which findInfo treats as not found.
    private static int parseId(String s) {
        try {
            return s != null ? Integer.parseInt(s.trim()) : -1;
        } catch (NumberFormatException e) {
            return -1; // rác -> "Không thấy đàn"
        }
    }

    private MidiDeviceInfo findInfo(int id) {
        if (midi == null || id < 0) return null;
        for (MidiDeviceInfo info : midi.getDevices()) {
            if (info.getId() == id) return info;
        }
        return null;
    }

    /** Đàn Bluetooth đã link trước đó, khớp id với info. */
    private MidiDevice heldBluetooth(MidiDeviceInfo info) {
        for (MidiDevice d : bleDevices.values()) {
            if (d.getInfo().getId() == info.getId()) return d;
        }
        return null;
    }

    // Non-Bluetooth devices give null; otherwise the address is read from the "bluetooth_device"
    // property when it holds a BluetoothDevice.
    private static String bluetoothAddress(MidiDeviceInfo info) {
        if (info.getType() != MidiDeviceInfo.TYPE_BLUETOOTH) return null;
        Object dev = info.getProperties().get("bluetooth_device");
        return dev instanceof BluetoothDevice ? ((BluetoothDevice) dev).getAddress() : null;
    }

    // Returns the first non-blank of name, product or manufacturer, trimmed, and falls back to a
    // fixed label.
    private static String nameOf(MidiDeviceInfo info) {
        Bundle props = info.getProperties();
        for (String key : new String[] { MidiDeviceInfo.PROPERTY_NAME,
            MidiDeviceInfo.PROPERTY_PRODUCT, MidiDeviceInfo.PROPERTY_MANUFACTURER }) {
            String v = props.getString(key);
            if (v != null && !v.trim().isEmpty()) return v.trim();
        }
        return "Đàn MIDI";
    }

    // The id is sent as a string; any type other than Bluetooth or virtual is reported as "usb".
    private static JSObject describe(MidiDeviceInfo info) {
        JSObject o = new JSObject();
        o.put("id", String.valueOf(info.getId()));
        o.put("name", nameOf(info));
        int t = info.getType();
        o.put("type", t == MidiDeviceInfo.TYPE_BLUETOOTH ? "bluetooth"
            : t == MidiDeviceInfo.TYPE_VIRTUAL ? "virtual" : "usb");
        String addr = bluetoothAddress(info);
        if (addr != null) o.put("address", addr);
        String serial = info.getProperties().getString(MidiDeviceInfo.PROPERTY_SERIAL_NUMBER);
        if (serial != null && !serial.trim().isEmpty()) o.put("serial", serial.trim());
        return o;
    }

    // Minimal payload used to resolve open and connect calls.
    private static JSObject result(MidiDeviceInfo info) {
        JSObject r = new JSObject();
        r.put("id", String.valueOf(info.getId()));
        r.put("name", nameOf(info));
        return r;
    }

    // Accepts null, so the results of map removals and gets can be passed directly.
    private static void closeQuietly(Closeable c) {
        if (c == null) return;
        try { c.close(); } catch (IOException ignored) { }
    }

    // One instance per output port, so ports do not share parser state.
    private class NoteReceiver extends MidiReceiver {
        private final MidiNoteParser parser = new MidiNoteParser();
        private final MidiNoteParser.Sink sink = (note, velocity, on, t) -> {
            JSObject e = new JSObject();
            e.put("note", note);
            e.put("velocity", velocity);
            e.put("on", on);
            // t is divided by one million, so 2,500,000 becomes 2.5 in the event.
            e.put("t", t / 1_000_000.0);
            emit("note", e);
        };

        @Override
        public void onSend(byte[] msg, int offset, int count, long timestamp) {
            // A zero timestamp is replaced with System.nanoTime() so that the parser always gets a
            // time.
            parser.feed(msg, offset, count, timestamp > 0 ? timestamp : System.nanoTime(), sink);
        }
    }
}
