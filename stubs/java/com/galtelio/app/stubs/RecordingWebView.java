package com.galtelio.app.stubs;

import android.content.pm.PackageInfo;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the system WebView: Robolectric's WebView with an installed WebView package, which
 * keeps every script it is asked to run (the bridge's answers and events), not only the last.
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {

    public final List<String> scripts = new ArrayList<>();

    @Implementation
    protected static PackageInfo getCurrentWebViewPackage() {
        PackageInfo p = new PackageInfo();
        p.packageName = "com.android.webview";
        p.versionName = "130.0.0.0";
        return p;
    }

    @Override
    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        synchronized (scripts) { scripts.add(script); }
        super.evaluateJavascript(script, callback);
    }
}
