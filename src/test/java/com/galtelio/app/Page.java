package com.galtelio.app;

import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;


import com.galtelio.app.stubs.MidiKeyboards;
import com.galtelio.app.stubs.RecordingWebView;
import com.galtelio.app.stubs.StubAudioTrack;
import com.getcapacitor.MessageHandler;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/** Plays the page's part: posts calls to the bridge as the page does and reads its answers and events. */
final class Page {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    private int nextId = 1;

    private Page(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    /** Starts the stand-ins fresh (MIDI service, audio tracks); then {@link #launch()}. */
    static void devices() {
        MidiKeyboards.install(RuntimeEnvironment.getApplication());
        StubAudioTrack.tracks.clear();
    }

    static Page launch() {
        Page p = new Page(Robolectric.buildActivity(MainActivity.class).setup());
        p.settle();
        return p;
    }

    WebView webView() { return activity.getBridge().getWebView(); }

    /** What the bridge's local server answers for this address, as the WebView would load it. */
    String fetch(String url) throws java.io.IOException {
        Uri u = Uri.parse(url);
        WebResourceResponse r = activity.getBridge().getLocalServer().shouldInterceptRequest(
            new WebResourceRequest() {
                @Override public Uri getUrl() { return u; }
                @Override public boolean isForMainFrame() { return true; }
                @Override public boolean isRedirect() { return false; }
                @Override public boolean hasGesture() { return false; }
                @Override public String getMethod() { return "GET"; }
                @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
            });
        return new String(r.getData().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
    }

    private RecordingWebView web() { return Shadow.extract(webView()); }

    /** Posts a call to PianoMidi, lets it run and returns its callback id. */
    String call(String method, String optionsJson) {
        String id = post(method, optionsJson);
        settle();
        return id;
    }

    /** Posts a call to PianoMidi without letting anything run yet. */
    String post(String method, String optionsJson) {
        String id = String.valueOf(nextId++);
        MessageHandler h = (MessageHandler) web().getJavascriptInterface("androidBridge");
        h.postMessage("{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"PianoMidi\","
            + "\"methodName\":\"" + method + "\",\"options\":" + optionsJson + "}");
        return id;
    }

    /** Listens for an event; its deliveries are the answers to the returned id. */
    String listen(String event) {
        return call("addListener", "{\"eventName\":\"" + event + "\"}");
    }

    /** Runs Capacitor's thread and the main looper until both are quiet. */
    void settle() {
        for (int i = 0; i < 4; i++) {
            for (Looper l : ShadowLooper.getAllLoopers()) {
                if (l != Looper.getMainLooper()) shadowOf(l).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Lets this much time pass, then settles. */
    void pass(Duration d) {
        shadowOf(Looper.getMainLooper()).idleFor(d);
        settle();
    }

    /** Every answer to this callback id, in order: {success, data} or {error}. */
    List<JSONObject> answers(String id) {
        List<JSONObject> out = new ArrayList<>();
        List<String> scripts;
        synchronized (web().scripts) { scripts = new ArrayList<>(web().scripts); }
        for (String s : scripts) {
            if (!s.startsWith("window.Capacitor.fromNative(")) continue;
            try {
                JSONObject o = new JSONObject(s.substring(28, s.length() - 1));
                if (id.equals(o.optString("callbackId"))) out.add(o);
            } catch (org.json.JSONException e) { throw new AssertionError(e); }
        }
        return out;
    }

    /** The one answer to a call, or null while none has come. */
    JSONObject answer(String id) {
        List<JSONObject> a = answers(id);
        if (a.size() > 1) throw new AssertionError("answered " + a.size() + " times: " + a);
        return a.isEmpty() ? null : a.get(0);
    }

    /** The data of a successful answer. */
    JSONObject data(String id) {
        JSONObject a = answer(id);
        if (a == null || !a.optBoolean("success")) throw new AssertionError("not resolved: " + a);
        return a.optJSONObject("data") != null ? a.optJSONObject("data") : new JSONObject();
    }

    /** The error code of a rejected call. */
    String error(String id) {
        JSONObject a = answer(id);
        if (a == null || a.optBoolean("success")) throw new AssertionError("not rejected: " + a);
        return a.optJSONObject("error").optString("code");
    }
}
