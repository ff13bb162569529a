/*
 * Drives MainActivity under Robolectric through the Page helper and checks four things: the bridge
 * starts with the PianoMidi plugin and the bundled page, trang-thai.json picks which overlay
 * folder under ban-web is served, the system bars and FLAG_SECURE are set, and Back asks the page
 * through window.poBack(). Every test starts at least one fresh activity. Launches within one test
 * share the app's files directory, so a later launch reads the state file that an earlier launch
 * rewrote. The helpers write overlay folders and the state file before a launch and read the state
 * back after it.
 */
package com.galtelio.app;

import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Folder under the app's files directory that holds the overlay folders, apk.json and
     * trang-thai.json; it is not created here, and write() makes any missing parents.
     */
    private File banWeb;

    @Before
    public void setUp() {
        Page.devices();
        banWeb = new File(RuntimeEnvironment.getApplication().getFilesDir(), "ban-web");
    }

    @Test
    public void startsWithBridgeServingBundledPageAndAnswersPianoMidi() throws Exception {
        Page page = Page.launch();
        assertNotNull(page.activity.getBridge().getPlugin("PianoMidi"));
        // A base path of "public" means the page comes from the assets bundled in the APK and not
        // from an overlay.
        assertEquals("public", page.activity.getBridge().getServerBasePath());
        assertTrue(page.fetch("https://localhost/").contains("<title>Piano lessons</title>"));
        String id = page.call("info", "{}");
        assertTrue(page.data(id).getBoolean("midi"));
    }

    // ---- web version choice ----

    private void overlay(String name, boolean whole) throws Exception {
        // The title is the folder name, so fetching the root shows which folder was served;
        // without ban-web.json the folder counts as incomplete and is not served.
        write(name + "/index.html", "<title>" + name + "</title>");
        if (whole) write(name + "/ban-web.json", "{}");
    }

    private void write(String path, String text) throws Exception {
        // The path is joined to banWeb as given and is not normalised, so "../x/index.html" lands
        // in a sibling folder beside banWeb.
        File f = new File(banWeb, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject state() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(banWeb, "trang-thai.json").toPath()),
            StandardCharsets.UTF_8));
    }

    private String served(Page page) {
        String base = page.activity.getBridge().getServerBasePath();
        // Maps the served base path to a short label: "public" gives "apk", and any other path
        // gives its last segment, which is the overlay folder name.
        return base.equals("public") ? "apk" : new File(base).getName();
    }

    @Test
    public void webVersionChoiceServesOverlay() throws Exception {
        Page.launch();   // the install's first start
        // The first launch writes apk.json with ban_native 2, and later launches are treated as an
        // existing install.
        assertEquals(2, new JSONObject(new String(Files.readAllBytes(new File(banWeb, "apk.json").toPath()),
            StandardCharsets.UTF_8)).getInt("ban_native"));
        overlay("v2", true);
        write("trang-thai.json", "{\"dang_dung\":\"v2\"}");
        Page page = Page.launch();
        assertEquals("v2", served(page));
        assertTrue(page.fetch("https://localhost/").contains("<title>v2</title>"));
    }

    @Test
    public void trialVersionRollsBackOnSecondLaunch() throws Exception {
        Page.launch();
        overlay("v1", true);
        overlay("v2", true);
        // A trial of v2 with v1 as the previous choice: the first launch serves v2 and counts
        // lan_mo up to 1, and the second launch finds the trial unconfirmed and rolls back.
        write("trang-thai.json", "{\"dang_dung\":\"v2\",\"truoc\":\"v1\",\"thu\":true,\"bi_loai\":[\"v0\"]}");
        assertEquals("v2", served(Page.launch()));
        assertEquals(1, state().getInt("lan_mo"));
        Page page = Page.launch();
        assertEquals("v1", served(page));
        JSONObject st = state();
        assertEquals("v1", st.getString("dang_dung"));
        // The rejected trial is appended after the entries already present, so ["v0"] becomes
        // ["v0","v2"]; truoc is cleared, thu is turned off and quay_lai records the rollback.
        assertEquals("[\"v0\",\"v2\"]", st.getJSONArray("bi_loai").toString());
        assertTrue(st.isNull("truoc"));
        assertFalse(st.getBoolean("thu"));
        assertTrue(st.getBoolean("quay_lai"));
    }

    @Test
    public void incompleteOrUnsafeOverlaysAreNotServed() throws Exception {
        Page.launch();
        overlay("v2", false);
        // v2 has index.html but no ban-web.json, so the launch serves the APK and clears
        // dang_dung, while truoc and bi_loai are kept as they were.
        write("trang-thai.json", "{\"dang_dung\":\"v2\",\"truoc\":\"v1\",\"bi_loai\":[\"v0\"]}");
        assertEquals("apk", served(Page.launch()));
        JSONObject st = state();
        assertTrue(st.isNull("dang_dung"));
        assertEquals("v1", st.getString("truoc"));
        assertEquals("[\"v0\"]", st.getJSONArray("bi_loai").toString());

        // Both candidates are complete folders, "Ab" inside banWeb and "../x" outside it, so only
        // the names themselves can cause the fallback to the APK.
        overlay("Ab", true);
        write("../x/index.html", "x");
        write("../x/ban-web.json", "{}");
        for (String bad : new String[] { "../x", "Ab" }) {
            write("trang-thai.json", new JSONObject().put("dang_dung", bad).toString());
            assertEquals("apk", served(Page.launch()));
        }
    }

    @Test
    public void newInstallKeepsOnlyRejectedVersions() throws Exception {
        overlay("v2", true);
        // apk.json is not written yet, so this launch counts as a new install: even a complete v2
        // is dropped, and the state keeps only bi_loai.
        write("trang-thai.json", "{\"dang_dung\":\"v2\",\"truoc\":\"v1\",\"thu\":true,\"bi_loai\":[\"v0\"]}");
        assertEquals("apk", served(Page.launch()));
        assertEquals("{\"bi_loai\":[\"v0\"]}", state().toString());
    }

    // ---- full screen, screenshots ----

    @Test
    public void systemBarsHiddenAtStartAndOnRegainedFocus() {
        Page page = Page.launch();
        WindowInsetsController c = page.activity.getWindow().getInsetsController();
        int bars = WindowInsets.Type.systemBars();
        // The requested visible types exclude every system bar right after start, and a swipe can
        // show them for a short while.
        assertEquals(0, c.getRequestedVisibleTypes() & bars);
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, c.getSystemBarsBehavior());
        // The test shows the bars itself, then checks that losing focus leaves them alone and that
        // regaining focus hides them again.
        c.show(bars);
        page.activity.onWindowFocusChanged(false);
        assertEquals(bars, c.getRequestedVisibleTypes() & bars);
        page.activity.onWindowFocusChanged(true);
        assertEquals(0, c.getRequestedVisibleTypes() & bars);
    }

    @Test
    public void screenshotsBlockedOnlyInReleaseBuild() {
        int flags = Page.launch().activity.getWindow().getAttributes().flags;
        // FLAG_SECURE is set exactly when BuildConfig.DEBUG is false.
        assertEquals(!BuildConfig.DEBUG, (flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    }

    // ---- Back ----

    private boolean backFinishes(String answer) {
        Page page = Page.launch();
        page.activity.getOnBackPressedDispatcher().onBackPressed();
        // Back does not finish at once: it evaluates window.poBack() in the WebView and waits for
        // the page's answer.
        assertTrue(shadowOf(page.webView()).getLastEvaluatedJavascript().contains("window.poBack()"));
        // The answer is fed in the form evaluateJavascript gives it, as a JSON literal, so
        // "\"exit\"" is the string exit.
        shadowOf(page.webView()).getLastEvaluatedJavascriptCallback().onReceiveValue(answer);
        return page.activity.isFinishing();
    }

    @Test
    public void backAsksThePage() {
        assertTrue(backFinishes("\"exit\""));
        // The string "home" means the page handled Back itself, so the activity stays open.
        assertFalse(backFinishes("\"home\""));
    }

    @Test
    public void backFinishesOnNoAnswerOrNoWebView() {
        // Both no value at all and a JSON null finish the activity, while any other value, even
        // true, keeps it open.
        assertTrue(backFinishes(null));
        assertTrue(backFinishes("null"));
        assertFalse(backFinishes("true"));
        Page page = Page.launch();
        // With no bridge there is no WebView to ask, so Back finishes the activity straight away.
        ReflectionHelpers.setField(page.activity, "bridge", null);
        page.activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(page.activity.isFinishing());
    }
}
