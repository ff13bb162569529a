package com.galtelio.app;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends BridgeActivity {

    /** Số lần mở tối đa trước khi giả định bản web mới không khởi động được. */
    private static final int SO_LAN_MO_TOI_DA = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Phải gọi trước super.onCreate()
        SplashScreen.installSplashScreen(this);
        // The bridge is created in super.onCreate, so the plugin has to be registered before that
        // call.
        registerPlugin(PianoMidiPlugin.class);
        // Chọn bản web ĐỘNG (ban-web/…) TRƯỚC khi Capacitor dựng server của nó,
        // để cập nhật không cần cài lại APK.
        chonBanWeb();
        super.onCreate(savedInstanceState);

        // Cho phép vẽ xuống sau status bar (nội dung ở sau thanh trạng thái — full màn)
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        // Ẩn thanh trạng thái + thanh điều hướng (chỉ hiện khi vuốt)
        anThanhHeThong();

        // KHÔNG chặn chụp màn hình ở bản gỡ lỗi; bản phát hành thì chặn.
        if (!BuildConfig.DEBUG) {
            getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
            );
        }

        // Nút Back CỦA HỆ THỐNG — chỉ THOÁT APP khi trang trả về 'exit';
        // còn không thì để logic ở JS (poBack) xử lý
        // (quay về trang trước trong app, đóng popup…).
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back can arrive before the bridge or its WebView exists. In that case the app
                // just exits.
                WebView wv = bridge != null ? bridge.getWebView() : null;
                if (wv == null) { thoat(); return; }
                wv.evaluateJavascript(
                    "(function(){try{return window.poBack?window.poBack():'exit'}catch(e){return 'exit'}})()",
                    v -> {
                        // evaluateJavascript returns the result JSON-encoded, so the string 'exit'
                        // arrives as "\"exit\"" and undefined arrives as "null". Any other value
                        // means the page handled Back itself.
                        if (v == null || "\"exit\"".equals(v) || "null".equals(v)) thoat();
                    }
                );
            }
            private void thoat() {
                // Disabling this callback lets the dispatcher fall through to the default handler,
                // which finishes the activity; left enabled, it would call back into this method.
                // Re-enabling keeps later Back presses going to the page.
                setEnabled(false);
                getOnBackPressedDispatcher().onBackPressed();
                setEnabled(true);
            }
        });
    }

    // Ẩn cả hai thanh hệ thống (status + navigation). Vuốt từ mép sẽ hiện tạm
    // rồi tự ẩn (BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE).
    private void anThanhHeThong() {
        WindowInsetsControllerCompat c =
            new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
        c.hide(WindowInsetsCompat.Type.systemBars());
        c.setSystemBarsBehavior(
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        );
    }

    // Quay lại cửa sổ → ép ẩn lại thanh hệ thống
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Another window taking focus can bring the bars back, so they are hidden again whenever
        // focus returns.
        if (hasFocus) anThanhHeThong();
    }

    // ================== NHẢY BẢN WEB ĐỘNG (ban-web/…) ==================
    // Web KHÔNG BAO GIỜ chọn đường dẫn – Android tự quyết. Khi đang thử bản mới
    // ("thu"): mở đủ SO_LAN_MO_TOI_DA lần mà chưa xong thử → coi như bản mới
    // không khởi động được → đưa vào bi_loai và quay về bản trước.
    // Nhớ lần cài APK (SharedPreferences) → đổi = vừa cài APK mới → chỉ giữ
    // bi_loai, bỏ mọi trạng thái khác (dùng bản trong APK).
    // ==================== CHỌN TRANG KHỞI ĐỘNG ====================
    // Bản web nên BUNDLE SẴN vào assets/public (Capacitor copy vào APK) làm ruột chắc.
    // Đường ban-web/<phien>/ chỉ là lớp đè (cập nhật từ trong app).
    // KHÔNG có lớp đè → server Capacitor tự dùng bản trong APK.
    // Có lớp đè → ghi serverBasePath.
    private void chonBanWeb() {
        try {
            File goc = new File(getFilesDir(), "ban-web");
            if (!goc.isDirectory() && !goc.mkdirs()) return;

            // apk.json – Java tự ghi số native hiện tại (ban_native). Trang chỉ ĐỌC.
            ghiTep(new File(goc, "apk.json"),
                new JSONObject().put("ban_native", 2).toString());

            File tepTT = new File(goc, "trang-thai.json");
            JSONObject st = docJson(tepTT);

            SharedPreferences rieng = getSharedPreferences("SayMeBanWeb", MODE_PRIVATE);
            long caiLuc = getPackageManager()
                .getPackageInfo(getPackageName(), 0).lastUpdateTime;
            // lastUpdateTime changes on every install or update. The -1 default makes the first
            // launch count as a new install too.
            if (rieng.getLong("apk_luc", -1) != caiLuc) {
                // Vừa cài APK mới → bỏ trạng thái cũ, chỉ giữ danh sách bị-loại.
                st = new JSONObject()
                    .put("bi_loai", st.optJSONArray("bi_loai") != null
                        ? st.optJSONArray("bi_loai") : new JSONArray());
                rieng.edit().putLong("apk_luc", caiLuc).apply();
            } else if (st.optBoolean("thu", false)) {
                int lan = st.optInt("lan_mo", 0) + 1;
                // Each launch while "thu" is set counts once. With SO_LAN_MO_TOI_DA = 2 and lan_mo
                // starting at 0, launch one stores 1 and runs the new version, and launch two
                // reaches 2 and rolls back. The page must clear "thu" before then.
                if (lan < SO_LAN_MO_TOI_DA) {
                    st.put("lan_mo", lan);
                } else {
                    JSONArray loai = st.optJSONArray("bi_loai");
                    if (loai == null) loai = new JSONArray();
                    // A null name adds nothing to bi_loai. A null truoc leaves dang_dung null,
                    // which means the APK copy.
                    String hong = phien(st, "dang_dung");           // bản vừa hỏng
                    if (hong != null) loai.put(hong);               // đưa vào bi_loai
                    String truoc = phien(st, "truoc");              // nhảy về bản trước
                    st.put("bi_loai", loai)
                        .put("dang_dung", truoc != null ? truoc : JSONObject.NULL)
                        .put("truoc", JSONObject.NULL)
                        .put("thu", false).put("lan_mo", 0)
                        .put("vua_cap_nhat", false).put("quay_lai", true);
                    Log.w("SayMeBanWeb", "bản web " + hong +
                          " chưa khoẻ sau " + lan + " lần mở – quay về " + truoc);
                }
            }
            String dung = phien(st, "dang_dung");
            String coRe = "";
            if (dung != null) {
                File r = new File(goc, dung);
                // Cần cả ruột trang (index.html) lẫn ban-web.json.
                if (!new File(r, "index.html").isFile()
                    || !new File(r, "ban-web.json").isFile()) {
                    // A missing file only drops the overlay; truoc and bi_loai are kept.
                    st.put("dang_dung", JSONObject.NULL).put("thu", false).put("lan_mo", 0);
                } else {
                    coRe = r.getAbsolutePath();                         // lớp đè, ổn
                }
            }
            // This is written before the WebView starts, so the raised lan_mo is kept even if the
            // new version then crashes.
            ghiTep(tepTT, st.toString());

            // Giá trị đọc trong Bridge constructor → phải COMMIT (đồng bộ), không apply.
            getSharedPreferences("CapWebViewSettings", MODE_PRIVATE)
                .edit().putString("serverBasePath", coRe).commit();
        } catch (Exception e) {
            // Lỗi I/O → thôi lớp đè, dùng bản-trong-APK.
            Log.w("SayMeBanWeb", "không chọn được bản web – dùng bản trong APK", e);
            getSharedPreferences("CapWebViewSettings", MODE_PRIVATE)
                .edit().putString("serverBasePath", "").commit();
        }
    }

    // Chỉ nhận tên phiên an toàn – không bao giờ đưa
    // đường dẫn tùy ý vào serverBasePath.
    private static String phien(JSONObject st, String khoa) {
        // isNull is true for a missing key and for JSON null. The pattern allows only lowercase
        // letters, digits and '-', at most 64 chars, with no '/' or '.'.
        if (st.isNull(khoa)) return null;
        String v = st.optString(khoa, "");
        return v.matches("^[0-9a-z][0-9a-z-]{0,63}$") ? v : null;
    }

    private static JSONObject docJson(File f) {
        try (FileInputStream i = new FileInputStream(f)) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] dem = new byte[8192]; int n;
            while ((n = i.read(dem)) > 0) b.write(dem, 0, n);
            return new JSONObject(b.toString("UTF-8"));
        } catch (Exception e) {
            return new JSONObject();                        // chưa có / hỏng → coi như mới
        }
    }

    private static void ghiTep(File f, String noiDung) throws Exception {
        // The data goes to a temporary file, is synced, then renamed over the target, so a crash
        // mid-write leaves the old file whole.
        File tam = new File(f.getPath() + ".tam");
        try (FileOutputStream o = new FileOutputStream(tam)) {
            o.write(noiDung.getBytes(StandardCharsets.UTF_8));
            o.getFD().sync();
        }
        // A failed rename ends in chonBanWeb's catch, which falls back to the APK copy.
        if (!tam.renameTo(f)) throw new Exception("không ghi được " + f);
    }
}
