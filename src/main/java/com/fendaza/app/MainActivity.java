/*
 * Hosts a single web app in a WebView and gives its pages a native JavaScript object named
 * FendaZaBridge. Most bridge methods return a request id at once and later report results by
 * loading a javascript: URL that calls FendaZaApp._resolve with that id and a JSON payload;
 * downloads report several times under one id. WeChat login spans two steps: loginByWechat stores
 * the pending id in static fields, and deliverWxLoginResult later finds the live activity through
 * a weak reference to resolve it. Navigation keeps http(s) inside the WebView and hands every
 * other scheme to the system. onDestroy tears down the WebView, flags running downloads to stop
 * and clears the static login state.
 */
package com.fendaza.app;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.FileProvider;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

/**
 * 极简壳：整体承载 H5 站点，APK 只负责
 *  1) 加载 {@link #H5_URL}
 *  2) 注入原生 JS 桥 {@code window.FendaZaBridge}，向 H5 暴露微信登录 / 淘宝 / 京东 / 分享 / APK 更新能力
 *
 * 不在客户端实现任何业务页面。
 */
public class MainActivity extends Activity {

    private static final String TAG = "FendaZaShell";
    /**
     * Loaded at startup, and the reference origin isAppOrigin compares against before downloadApk
     * or installApk will run.
     */
    private static final String H5_URL = "https://app-h5.example/";
    /**
     * Appended after a space to the WebView's default user agent in onCreate.
     */
    private static final String APP_UA = "FendaZaApp/1.0";
    /**
     * Preference file and key holding the last WeChat AppID that loginByWechat used, read back by
     * getWxAppId.
     */
    private static final String WX_PREF = "fendaza_wx";
    private static final String WX_PREF_APPID = "wx_appid";

    /** 当前 Activity（微信登录结果通过它回传给 JS）。 */
    private static WeakReference<MainActivity> sInstance;
    /** 待回传的微信登录请求：拿到登录结果后在这里 resolve。 */
    private static String sWxPendingReqId;
    /**
     * Set together with the pending id and cleared each time that id is cleared.
     */
    private static String sWxPendingState;

    /**
     * Set to null in onDestroy; resolve and the other users check for null before touching it.
     */
    private WebView webView;
    /**
     * The only bridge instance; deliverWxLoginResult reaches it through sInstance, so a result
     * arriving before onCreate sets it or after onDestroy clears it is dropped.
     */
    private FendaZaBridge bridge;
    /** 当前主框架页面地址（onPageStarted 时更新）。 */
    private volatile String currentPageUrl;

    /** 判断地址是否与 {@link #H5_URL} 同源（scheme + host + port）。 */
    private static boolean isAppOrigin(String url) {
        // A null or empty URL never counts as same-origin, so a bridge call made before any page
        // has started is rejected.
        if (url == null || url.isEmpty()) return false;
        Uri u = Uri.parse(url);
        Uri base = Uri.parse(H5_URL);
        // Scheme and host compare case-insensitively, but ports compare exactly as parsed:
        // Uri.getPort returns -1 when no port is written, so a URL with an explicit :443 does not
        // match a base written without a port.
        return base.getScheme() != null && base.getScheme().equalsIgnoreCase(u.getScheme())
                && base.getHost() != null && base.getHost().equalsIgnoreCase(u.getHost())
                && base.getPort() == u.getPort();
    }

    /** 读取上次保存的微信 AppID，未配置时返回空串。 */
    public static String getWxAppId(Context ctx) {
        // Any failure reading preferences becomes an empty string, and the ternary below also
        // turns a null value into the empty string.
        try {
            SharedPreferences sp = ctx.getSharedPreferences(WX_PREF, MODE_PRIVATE);
            String v = sp.getString(WX_PREF_APPID, "");
            return v == null || v.isEmpty() ? "" : v;
        } catch (Exception e) {
            return "";
        }
    }

    /** 微信 SDK 登录结果 → resolve JS。 */
    public static void deliverWxLoginResult(int errCode, String code, String state, String reason) {
        // Reads the pending id and clears it before anything else, so a second delivery for the
        // same login finds null and returns without output.
        String reqId = sWxPendingReqId;
        if (reqId == null) return;
        sWxPendingReqId = null;
        sWxPendingState = null;
        // If the activity is gone the result is lost; the pending id has already been cleared and
        // is not restored.
        MainActivity act = sInstance == null ? null : sInstance.get();
        if (act == null || act.bridge == null) return;
        JSONObject data = new JSONObject();
        try {
            // Success needs both ERR_OK and a non-empty code; ERR_OK with an empty code goes to
            // the failure branch, where errCode 0 matches no case and wxErrReason returns its
            // default message containing 0.
            if (errCode == BaseResp.ErrCode.ERR_OK && code != null && !code.isEmpty()) {
                data.put("available", true);
                data.put("code", code);
                data.put("state", state == null ? "" : state);
                data.put("reason", "");
            } else {
                data.put("available", false);
                data.put("cancelled", errCode == BaseResp.ErrCode.ERR_USER_CANCEL);
                data.put("errCode", errCode);
                data.put("reason", wxErrReason(errCode, reason));
            }
        } catch (Exception ignored) {
        }
        // The JSON text is spliced straight into the JavaScript call built by resolve.
        act.bridge.resolve(reqId, data.toString());
    }

    /**
     * A non-empty reason from the caller wins; otherwise each known SDK error code maps to a fixed
     * message, and any other code is embedded by number in the default one.
     */
    private static String wxErrReason(int errCode, String reason) {
        if (reason != null && !reason.isEmpty()) return reason;
        return switch (errCode) {
            case BaseResp.ErrCode.ERR_USER_CANCEL -> "已取消微信授权";
            case BaseResp.ErrCode.ERR_AUTH_DENIED -> "你拒绝了微信授权";
            case BaseResp.ErrCode.ERR_UNSUPPORT -> "当前微信版本不支持该操作";
            case BaseResp.ErrCode.ERR_BAN -> "微信登录被限制";
            case BaseResp.ErrCode.ERR_SENT_FAILED -> "微信请求发送失败";
            case BaseResp.ErrCode.ERR_COMM -> "微信返回异常，请重试";
            default -> "微信登录失败（" + errCode + "）";
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Published before the bridge exists; until it is created a delivered login result finds a
        // null bridge and is dropped.
        sInstance = new WeakReference<>(this);
        initImmersiveStatusBar();

        webView = findViewById(R.id.webview);
        // Setting disables the edge glow and bounce when the page is scrolled past its ends.
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // 关闭 WebView 远程调试。
        WebView.setWebContentsDebuggingEnabled(false);

        WebSettings s = webView.getSettings();
        // JavaScript must be on for the bridge and the javascript: URLs that resolve uses; DOM
        // storage and databases let the web app keep local data.
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        // 缓存走默认（Chromium 自管 disk + memory cache）。
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        // 不允许 https 页面加载 http 子资源。
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        // 接受 Cookie，包括第三方 Cookie。
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        // Third-party cookie acceptance is a per-WebView setting, so it is applied to this WebView
        // specifically.
        cm.setAcceptThirdPartyCookies(webView, true);

        // 加 APP 标识段，让 H5 端可用 navigator.userAgent.includes('FendaZaApp') 识别。
        s.setUserAgentString(s.getUserAgentString() + " " + APP_UA);

        // Both overloads route through handleUrl, so platforms that call only the older String
        // form behave the same as newer ones.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                return handleUrl(req.getUrl().toString());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Tracks the main-frame URL the origin checks read; the field is volatile because
                // bridge methods read it off the UI thread.
                currentPageUrl = url;
                super.onPageStarted(view, url, favicon);
            }
        });
        // A plain chrome client is installed even though no callbacks are overridden.
        webView.setWebChromeClient(new WebChromeClient());

        bridge = new FendaZaBridge();
        // The string is the name the page sees on window; renaming it breaks every call from the
        // web app.
        webView.addJavascriptInterface(bridge, "FendaZaBridge");

        // Loads the web app as the first page the WebView shows.
        webView.loadUrl(H5_URL);
    }

    /**
     * http(s) 在 WebView 内加载；其他 scheme（intent://、taobao:// 等）交给系统 startActivity。
     */
    private boolean handleUrl(final String url) {
        // Returning false for null or empty lets the WebView handle the URL itself.
        if (url == null || url.isEmpty()) return false;
        // Loads http(s) URLs explicitly and returns true so the WebView does not also start its
        // own navigation for the same request.
        if (url.startsWith("http://") || url.startsWith("https://")) {
            if (webView != null) {
                webView.loadUrl(url);
            }
            return true;
        }
        // Any other scheme is consumed with true even when opening it fails, so the WebView never
        // tries to display it.
        openExternalUrl(url);
        return true;
    }

    private void openExternalUrl(final String url) {
        runOnUiThread(new Runnable() {
            @Override public void run() {
                try {
                    Intent intent = buildExternalIntent(url);
                    // With BROWSABLE added, only activities declaring that category can receive
                    // the intent.
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (Exception e) {
                    Log.w(TAG, "openExternalUrl failed: " + url + " -> " + e);
                    String fallback = intentFallbackUrl(url);
                    if (!fallback.isEmpty() && webView != null) {
                        webView.loadUrl(fallback);
                    }
                }
            }
        });
    }

    private Intent buildExternalIntent(String url) throws Exception {
        if (url.startsWith("intent://")) {
            // Clearing component and selector leaves the parsed intent resolved only by its
            // action, data and categories, never sent to a class named inside the URL.
            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            intent.setComponent(null);
            intent.setSelector(null);
            return intent;
        }
        // Any non-intent scheme becomes a plain VIEW intent on the URL.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    private String intentFallbackUrl(String url) {
        if (url == null || !url.startsWith("intent://")) return "";
        try {
            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            String fallback = intent.getStringExtra("browser_fallback_url");
            if (fallback == null || fallback.isEmpty()) return "";
            // A fallback whose colon and slashes are percent-encoded does not start with http
            // until Uri.decode restores them; if decoding still gives no http prefix, the raw
            // value is returned.
            if (!fallback.startsWith("http")) {
                String decoded = Uri.decode(fallback);
                if (decoded.startsWith("http")) return decoded;
            }
            return fallback;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 透明状态栏和导航栏，内容铺到状态栏下方；Android 6.0 起使用浅色状态栏图标样式。
     */
    private void initImmersiveStatusBar() {
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        // LAYOUT_FULLSCREEN with LAYOUT_STABLE draws the page under the transparent status bar;
        // getDeviceInfo reports statusBarHeight so the page can pad itself.
        int flag = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // LIGHT_STATUS_BAR exists only from API 23 and switches the status bar icons to dark.
            flag |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        getWindow().getDecorView().setSystemUiVisibility(flag);
    }

    @Override
    public void onBackPressed() {
        // Back walks WebView history first and leaves the activity only when there is no earlier
        // page.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy: begin release WebView (native memory)");
        if (webView != null) {
            // Blanking the page, detaching and then destroying is done in that order; webView
            // becomes null before bridge cleanup, so later resolve calls from download threads do
            // nothing.
            webView.loadUrl("about:blank");
            ViewGroup parent = (ViewGroup) webView.getParent();
            if (parent != null) parent.removeView(webView);
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
        // cleanup sets every cancel flag, so running download loops stop at their next chunk.
        if (bridge != null) { bridge.cleanup(); bridge = null; }
        // Clearing the statics makes any WeChat result that arrives after destruction return
        // early.
        sInstance = null;
        sWxPendingReqId = null;
        sWxPendingState = null;
        super.onDestroy();
        Log.i(TAG, "onDestroy: done");
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // 系统内存吃紧时主动 trim WebView 缓存，避免 native 内存长期上涨。
        if (webView != null && level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
            Log.i(TAG, "onTrimMemory level=" + level + " -> webView.clearCache(false)");
            webView.clearCache(false);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.i(TAG, "onLowMemory -> webView.clearCache(true)");
        // clearCache(true) also deletes the disk cache, going further than the trim path.
        if (webView != null) webView.clearCache(true);
    }

    /**
     * 暴露给 H5 的 JS 桥。统一约定：
     *  - 普通调用：方法直接返回 reqId（JS 层 await 用），最终结果通过
     *      JS 全局方法 {@code FendaZaApp._resolve(reqId, json)} 异步回传。
     *  - 流式调用（如 APK 下载）：调用时立即返回 reqId，过程进度通过同一
     *      {@code _resolve} 多次回传（最后一次携带终态标记）。
     */
    private class FendaZaBridge {

        /**
         * A fixed file name means each download replaces the previous APK.
         */
        private static final String APK_NAME = "fendaza-app.apk";
        /**
         * Must match the authority of a FileProvider declared for this app, or getUriForFile
         * throws and installation reports install_failed.
         */
        private static final String FILE_PROVIDER_AUTH = "com.fendaza.app.fileprovider";

        /**
         * Ids run cb_1, cb_2 and so on; the counter is atomic because JavascriptInterface methods
         * run on a WebView background thread.
         */
        private final AtomicLong seq = new AtomicLong(1);
        /** 每个 reqId 一个取消标志；downloadApk 循环中检查。 */
        private final java.util.Map<String, AtomicBoolean> cancelFlags = new ConcurrentHashMap<>();

        void cleanup() {
            // Flags are set rather than removed, so each loop still finds its flag and reports
            // cancelled.
            for (AtomicBoolean flag : cancelFlags.values()) flag.set(true);
        }

        @JavascriptInterface
        public boolean isApp() {
            return true;
        }

        @JavascriptInterface
        public String getDeviceInfo() {
            JSONObject o = new JSONObject();
            try {
                o.put("platform", "android");
                o.put("appVersion", BuildConfig.VERSION_NAME);
                o.put("versionCode", BuildConfig.VERSION_CODE);
                o.put("versionName", BuildConfig.VERSION_NAME);
                o.put("osVersion", Build.VERSION.RELEASE);
                o.put("model", Build.MODEL);
                // Pixel height divided by density gives dp: 72 px at density 3.0 reports 24.0; if
                // the resource is missing the key is left out.
                int resId = getResources().getIdentifier("status_bar_height", "dimen", "android");
                if (resId > 0) {
                    float dp = getResources().getDisplayMetrics().density;
                    o.put("statusBarHeight", getResources().getDimensionPixelSize(resId) / dp);
                }
            } catch (Exception ignored) {}
            return o.toString();
        }

        @JavascriptInterface
        public String loginByWechat(final String appId, final String state) {
            // The id is returned at once; the result arrives later through resolve, from a failure
            // here or from deliverWxLoginResult.
            final String reqId = nextReq();
            // 只保留最新一次请求：上一次未回的微信登录 reqId 被覆盖后不再回传。
            sWxPendingReqId = reqId;
            sWxPendingState = state == null ? "" : state;
            runOnUiThread(new Runnable() { @Override public void run() {
                try {
                    String id = appId;
                    // The literal strings undefined and null count as no AppID, so the saved AppID
                    // is used instead.
                    if (id == null || id.isEmpty() || "undefined".equals(appId) || "null".equals(appId)) {
                        id = getWxAppId(MainActivity.this);
                    }
                    if (id == null || id.isEmpty()) {
                        // Clears the pending id only if no newer login has replaced it, so a newer
                        // request stays deliverable.
                        if (reqId.equals(sWxPendingReqId)) sWxPendingReqId = null;
                        resolve(reqId, result(false, "wechat_not_configured",
                                "未配置微信移动应用 AppID，请在后台「APP 内微信登录」填写"));
                        return;
                    }
                    SharedPreferences sp = getSharedPreferences(WX_PREF, MODE_PRIVATE);
                    // Saves the AppID so later calls that omit it, and getWxAppId, reuse it.
                    sp.edit().putString(WX_PREF_APPID, id).apply();

                    IWXAPI api = WXAPIFactory.createWXAPI(MainActivity.this, id, false);
                    boolean installed = false;
                    try { installed = api.isWXAppInstalled(); } catch (Throwable ignored) {}
                    // isWXAppInstalled / getWXAppSupportAPI 可能因包可见性误判，
                    // 因此只记日志不拦截，一律真实发 sendReq，由其结果决定提示。
                    if (!installed) {
                        Log.w("WXLOGIN", "isWXAppInstalled()=false，可能是包可见性/OEM 拦截导致的误判，仍尝试 sendReq（真实唤起不受 <queries> 限制）");
                    }
                    try {
                        if (api.getWXAppSupportAPI() == 0) {
                            Log.w("WXLOGIN", "getWXAppSupportAPI()=0（可能是包可见性误判），仍尝试 sendReq");
                        }
                    } catch (Throwable ignored) {}
                    api.registerApp(id);
                    SendAuth.Req req = new SendAuth.Req();
                    req.scope = "snsapi_userinfo";
                    req.state = state == null ? "" : state;
                    boolean sent = api.sendReq(req);
                    // On a successful send nothing is resolved here; the id stays pending until
                    // deliverWxLoginResult runs.
                    if (!sent) {
                        if (reqId.equals(sWxPendingReqId)) sWxPendingReqId = null;
                        resolve(reqId, result(false, "wechat_send_failed",
                                installed ? "唤起微信失败，请重试"
                                          : "未能唤起微信：若已安装微信，请在系统设置里允许本应用「关联启动/后台弹出界面」后重试"));
                    }
                } catch (Throwable t) {
                    if (reqId.equals(sWxPendingReqId)) sWxPendingReqId = null;
                    // String.valueOf turns a null exception message into the text null.
                    resolve(reqId, result(false, "wechat_exception", String.valueOf(t.getMessage())));
                }
            }});
            return reqId;
        }

        @JavascriptInterface
        public String openTaobao(final String url) {
            final String reqId = nextReq();
            openExternal(url, reqId, "淘宝");
            return reqId;
        }

        @JavascriptInterface
        public String openJD(final String url) {
            final String reqId = nextReq();
            openExternal(url, reqId, "京东");
            return reqId;
        }

        @JavascriptInterface
        public String share(final String payload) {
            final String reqId = nextReq();
            String title = "", text = "", url = "";
            try {
                JSONObject p = new JSONObject(payload);
                title = p.optString("title", "");
                text = p.optString("text", "");
                url = p.optString("url", "");
            } catch (Exception ignored) {}
            // Text is preferred over title and the URL is appended after a space: empty text,
            // title T and url U give "T U"; invalid JSON leaves all three empty and shares an
            // empty string.
            final String shareText = ((text.isEmpty() ? title : text) + (url.isEmpty() ? "" : " " + url));
            runOnUiThread(new Runnable() { @Override public void run() {
                try {
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.setType("text/plain");
                    i.putExtra(Intent.EXTRA_TEXT, shareText);
                    startActivity(Intent.createChooser(i, "分享到"));
                    // Success is reported once the chooser opens, not once anything is actually
                    // shared.
                    resolve(reqId, result(true, "", ""));
                } catch (Exception e) {
                    resolve(reqId, result(false, "share_failed", String.valueOf(e.getMessage())));
                }
            }});
            return reqId;
        }

        /** H5 侧读取当前 APP 版本。 */
        @JavascriptInterface
        public String getAppVersion() {
            JSONObject o = new JSONObject();
            try {
                o.put("versionCode", BuildConfig.VERSION_CODE);
                o.put("versionName", BuildConfig.VERSION_NAME);
            } catch (Exception ignored) {}
            return o.toString();
        }

        /** 下载 APK 到应用的下载目录；进度通过同一 reqId 回传，下载完成后自动触发安装。 */
        @JavascriptInterface
        public String downloadApk(final String url, final String reqId) {
            // Unlike the other methods, the reqId comes from the page, and it is resolved with an
            // error even when the call is rejected.
            if (!isAppOrigin(currentPageUrl)) {
                resolve(reqId, jsonError("origin_not_allowed"));
                return reqId;
            }
            if (url == null || url.isEmpty()) {
                resolve(reqId, jsonError("empty_url"));
                return reqId;
            }
            // The flag is registered before the thread starts, so cancelDownload can find it
            // immediately.
            cancelFlags.put(reqId, new AtomicBoolean(false));
            new Thread(new Runnable() {
                @Override public void run() {
                    java.io.File apkFile = null;
                    java.io.FileOutputStream fos = null;
                    java.io.InputStream is = null;
                    java.net.HttpURLConnection conn = null;
                    try {
                        java.net.URL u = new java.net.URL(url);
                        conn = (java.net.HttpURLConnection) u.openConnection();
                        conn.setRequestMethod("GET");
                        conn.setConnectTimeout(15000);
                        conn.setReadTimeout(15000);
                        conn.setInstanceFollowRedirects(true);
                        conn.connect();
                        int code = conn.getResponseCode();
                        // Only status 200 continues; any other code becomes an IOException handled
                        // by the catch below.
                        if (code != java.net.HttpURLConnection.HTTP_OK) throw new java.io.IOException("HTTP " + code);

                        java.io.File dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                        // Falls back to internal storage when external app storage is unavailable.
                        if (dir == null) dir = getFilesDir();
                        apkFile = new java.io.File(dir, APK_NAME);
                        if (apkFile.exists()) apkFile.delete();

                        // getContentLength is -1 when the server sends no length, which makes
                        // every chunk report progress -1.
                        long total = conn.getContentLength();
                        is = conn.getInputStream();
                        fos = new java.io.FileOutputStream(apkFile);
                        byte[] buf = new byte[65536];
                        long downloaded = 0;
                        int len;
                        int lastProgress = -1;
                        while ((len = is.read(buf)) > 0) {
                            AtomicBoolean flag = cancelFlags.get(reqId);
                            // Cancellation is checked before each chunk is written, and breaking
                            // leaves a partial file that the check after the loop deletes.
                            if (flag != null && flag.get()) break;
                            fos.write(buf, 0, len);
                            downloaded += len;
                            if (total > 0) {
                                // Percent is integer-truncated and sent only when it rises: with
                                // total 1,000,000 the first 65,536-byte chunk gives 6, and at most
                                // 101 progress messages follow.
                                int progress = (int)(downloaded * 100 / total);
                                if (progress > lastProgress) {
                                    lastProgress = progress;
                                    resolve(reqId, jsonProgress(progress));
                                }
                            } else {
                                resolve(reqId, jsonProgress(-1));
                            }
                        }
                        fos.flush();
                        AtomicBoolean endFlag = cancelFlags.get(reqId);
                        // The flag is read again after the loop because the loop also ends
                        // normally at end of stream.
                        if (endFlag != null && endFlag.get()) {
                            if (apkFile.exists()) apkFile.delete();
                            cancelFlags.remove(reqId);
                            resolve(reqId, jsonCancelled());
                        } else {
                            resolve(reqId, jsonDone(apkFile.getAbsolutePath()));
                            // 下载完成后自动触发系统安装器，结果沿用同一 reqId 回传。
                            installApkInternal(apkFile, reqId);
                        }
                    } catch (Exception e) {
                        // Any failure deletes the partial file, drops the flag and reports the
                        // exception message as the error.
                        if (apkFile != null && apkFile.exists()) apkFile.delete();
                        cancelFlags.remove(reqId);
                        resolve(reqId, jsonError(String.valueOf(e.getMessage())));
                    } finally {
                        try { if (is != null) is.close(); } catch (Exception ignored) {}
                        try { if (fos != null) fos.close(); } catch (Exception ignored) {}
                        try { if (conn != null) conn.disconnect(); } catch (Exception ignored) {}
                    }
                }
            }).start();
            return reqId;
        }

        /** 取消下载，返回 reqId。 */
        @JavascriptInterface
        public String cancelDownload(String reqId) {
            // Unknown or already removed ids are ignored; the given id is returned either way.
            if (reqId != null && cancelFlags.containsKey(reqId)) {
                cancelFlags.get(reqId).set(true);
            }
            return reqId;
        }

        /** 触发系统安装器安装指定路径的 APK。 */
        @JavascriptInterface
        public String installApk(final String path) {
            final String reqId = nextReq();
            if (!isAppOrigin(currentPageUrl)) {
                resolve(reqId, result(false, "install_failed", "origin_not_allowed"));
                return reqId;
            }
            // A null or empty path becomes a null file, which the install step reports as
            // install_file_missing.
            final java.io.File apk = (path == null || path.isEmpty()) ? null : new java.io.File(path);
            installApkInternal(apk, reqId);
            return reqId;
        }

        /** installApk / downloadApk 共用的安装实现；通过 reqId 把结果回传给 H5 侧。 */
        private void installApkInternal(final java.io.File apk, final String reqId) {
            runOnUiThread(new Runnable() { @Override public void run() {
                try {
                    if (apk == null || !apk.exists()) {
                        resolve(reqId, result(false, "install_file_missing", "安装包不存在"));
                        return;
                    }
                    Uri uri;
                    Intent intent;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        uri = FileProvider.getUriForFile(MainActivity.this, FILE_PROVIDER_AUTH, apk);
                        intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                    } else {
                        uri = Uri.fromFile(apk);
                        intent = new Intent(Intent.ACTION_VIEW);
                    }
                    intent.setData(uri);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    // install_started means only that the installer activity was launched.
                    resolve(reqId, result(true, "", "install_started"));
                } catch (Exception e) {
                    resolve(reqId, result(false, "install_failed", String.valueOf(e.getMessage())));
                }
            }});
        }

        /**
         * These helpers build JSON by hand; only the path and error text pass through escapeJson.
         */
        private String jsonProgress(int p) {
            return "{\"progress\":" + p + "}";
        }

        private String jsonDone(String path) {
            return "{\"done\":true,\"path\":\"" + escapeJson(path) + "\"}";
        }

        private String jsonCancelled() {
            return "{\"cancelled\":true}";
        }

        private String jsonError(String msg) {
            return "{\"error\":\"" + escapeJson(msg) + "\"}";
        }

        private String escapeJson(String s) {
            if (s == null) return "";
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                switch (c) {
                    case '"': sb.append("\\\""); break;
                    case '\\': sb.append("\\\\"); break;
                    case '\n': sb.append("\\n"); break;
                    case '\r': sb.append("\\r"); break;
                    case '\t': sb.append("\\t"); break;
                    default:
                        if (c < ' ') sb.append(String.format("\\u%04x", (int) c));
                        else sb.append(c);
                }
            }
            return sb.toString();
        }

        private String nextReq() {
            return "cb_" + seq.getAndIncrement();
        }

        private void openExternal(final String url, final String reqId, final String appName) {
            runOnUiThread(new Runnable() { @Override public void run() {
                try {
                    // Any exception from parsing or starting the activity, such as no app handling
                    // the URL, is reported as open_failed.
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(i);
                    resolve(reqId, result(true, "", ""));
                } catch (Exception e) {
                    resolve(reqId, result(false, "open_failed", "无法打开" + appName));
                }
            }});
        }

        /** 通过 javascript: URL 调用 H5 的 FendaZaApp._resolve(reqId, json) 回传结果。 */
        private void resolve(final String reqId, final String json) {
            if (webView == null) return;
            // reqId 可能来自页面传入，按 JS 字符串字面量转义后再拼接。
            final String js = "javascript:FendaZaApp._resolve(" + JSONObject.quote(String.valueOf(reqId)) + ", " + json + ");";
            // Posted to the WebView's thread because loadUrl must run there; the second null check
            // covers onDestroy running before the post executes.
            webView.post(new Runnable() { @Override public void run() {
                if (webView != null) webView.loadUrl(js);
            }});
        }

        /**
         * Null code or reason become empty strings, so the page always receives all three keys.
         */
        private String result(boolean available, String code, String reason) {
            JSONObject o = new JSONObject();
            try {
                o.put("available", available);
                o.put("code", code == null ? "" : code);
                o.put("reason", reason == null ? "" : reason);
            } catch (Exception ignored) {}
            return o.toString();
        }
    }
}
