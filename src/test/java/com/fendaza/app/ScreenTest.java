/*
 * Checks MainActivity's own behaviour through a fresh Page: how its WebViewClient routes links,
 * back handling, memory trimming and destroy, the bridge's app facts, shop links and sharing.
 * Started activities are read from the activity's shadow in start order. nothingOpensLinks makes
 * starts that no activity resolves fail, which drives the fallback and failure paths.
 */
package com.fendaza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebViewClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The screen's own work: links, back, memory, app facts, shops and share, through MainActivity as Robolectric
 * starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    /**
     * JUnit creates a new ScreenTest for each test method, so each test gets its own activity and
     * WebView.
     */
    private final Page page = new Page();
    private final ShadowActivity screen = shadowOf(page.activity);

    private void nothingOpensLinks() {
        // With checkActivities(true), Robolectric throws ActivityNotFoundException for an intent
        // that no activity resolves; this is how the app sees that nothing can open a link.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    }

    @Test
    public void routesWebLinksInsideAndOtherSchemesOutside() {
        WebViewClient client = page.web.getWebViewClient();
        // An https link returns true and is loaded in the same WebView instead of being handed to
        // another app.
        assertTrue(client.shouldOverrideUrlLoading(page.webView, "https://m.shop.example/item/1"));
        assertEquals("https://m.shop.example/item/1", page.web.getLastLoadedUrl());

        // Other schemes are sent out as an intent with the link as data and the BROWSABLE
        // category.
        assertTrue(client.shouldOverrideUrlLoading(page.webView, "taobao://item.taobao.com/item.htm?id=1"));
        Intent started = screen.getNextStartedActivity();
        assertEquals(Uri.parse("taobao://item.taobao.com/item.htm?id=1"), started.getData());
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));

        client.shouldOverrideUrlLoading(page.webView, "intent://item/1#Intent;scheme=jdapp;package=com.jd.example;end");
        started = screen.getNextStartedActivity();
        assertEquals(Uri.parse("jdapp://item/1"), started.getData());
        assertEquals("com.jd.example", started.getPackage());

        // The link names both a component and a selector, but the started intent has neither, so
        // the link cannot pick an explicit activity, including the app's own.
        client.shouldOverrideUrlLoading(page.webView, "intent://x#Intent;scheme=fendaza;"
                + "component=com.fendaza.app/.wxapi.WXEntryActivity;SEL;component=com.fendaza.app/.MainActivity;end");
        started = screen.getNextStartedActivity();
        assertEquals(Uri.parse("fendaza://x"), started.getData());
        assertNull(started.getComponent());
        assertNull(started.getSelector());
    }

    @Test
    public void intentLinkThatNothingOpensFallsBackInTheWebView() {
        nothingOpensLinks();
        // The fallback URL is percent-encoded in the link; it is loaded decoded once starting the
        // jdapp intent fails.
        page.web.getWebViewClient().shouldOverrideUrlLoading(page.webView,
                "intent://item/1#Intent;scheme=jdapp;S.browser_fallback_url=https%3A%2F%2Fm.jd.example%2Fitem%2F1;end");
        assertEquals("https://m.jd.example/item/1", page.web.getLastLoadedUrl());
    }

    @Test
    public void backGoesBackInTheWebViewElseCloses() {
        // setCanGoBack fakes the history: with history, back calls goBack once and the activity
        // stays open; without it, the activity finishes.
        page.web.setCanGoBack(true);
        page.activity.onBackPressed();
        assertEquals(1, page.web.getGoBackInvocations());
        assertFalse(page.activity.isFinishing());

        page.web.setCanGoBack(false);
        page.activity.onBackPressed();
        assertTrue(page.activity.isFinishing());
    }

    @Test
    public void lowMemoryClearsTheCacheAndDestroyReleasesTheWebView() {
        // RUNNING_MODERATE leaves the cache alone while RUNNING_LOW clears it, so the threshold
        // lies between these two levels.
        page.activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE);
        assertFalse(page.web.wasClearCacheCalled());
        page.activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        assertTrue(page.web.wasClearCacheCalled());

        // A fresh Page, so the clearCache seen here comes from onLowMemory alone.
        Page other = new Page();
        other.activity.onLowMemory();
        assertTrue(other.web.didClearCacheIncludeDiskFiles());

        // Destroy runs through pause and stop as Android would; afterwards the WebView is
        // destroyed and about:blank is the last URL loaded.
        page.controller.pause().stop().destroy();
        assertTrue(page.web.wasDestroyCalled());
        assertEquals("about:blank", page.web.getLastLoadedUrl());
    }

    @Test
    public void bridgeTellsTheAppsFacts() throws Exception {
        // isApp returns a boolean directly; getDeviceInfo and getAppVersion return JSON strings,
        // parsed here.
        assertEquals(true, page.call("isApp"));
        JSONObject info = new JSONObject((String) page.call("getDeviceInfo"));
        assertEquals("android", info.getString("platform"));
        assertEquals("1.8", info.getString("versionName"));
        assertEquals(9, info.getInt("versionCode"));
        assertEquals(Build.VERSION.RELEASE, info.getString("osVersion"));
        assertEquals(Build.MODEL, info.getString("model"));
        // The status bar height is only checked to be positive.
        assertTrue(info.getDouble("statusBarHeight") > 0);
        JSONObject version = new JSONObject((String) page.call("getAppVersion"));
        assertEquals("1.8", version.getString("versionName"));
        assertEquals(9, version.getInt("versionCode"));
    }

    @Test
    public void shopLinksOpenOutsideOrAnswerOpenFailed() throws Exception {
        // openTaobao returns a request id at once; the started intent carries the https link, and
        // the answer for that id has available true.
        Object reqId = page.call("openTaobao", "https://s.taobao.com/search?q=1");
        assertEquals(Uri.parse("https://s.taobao.com/search?q=1"), screen.getNextStartedActivity().getData());
        assertTrue(page.last(reqId).getBoolean("available"));

        // With no activity to take the link, openJD answers available false, code open_failed and
        // a reason text.
        nothingOpensLinks();
        JSONObject failed = page.last(page.call("openJD", "openapp.jdmobile://virtual?params=1"));
        assertFalse(failed.getBoolean("available"));
        assertEquals("open_failed", failed.getString("code"));
        assertEquals("无法打开京东", failed.getString("reason"));
    }

    @Test
    public void shareOpensTheChooserWithTextOrTitleAndUrl() throws Exception {
        // With empty text, the shared text is the title, a space and the url; with text and an
        // empty url, the text alone is shared. Both are wrapped in a chooser.
        Object reqId = page.call("share", "{\"title\":\"T\",\"text\":\"\",\"url\":\"https://app-h5.example/p\"}");
        Intent chooser = screen.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("T https://app-h5.example/p", send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(page.last(reqId).getBoolean("available"));

        page.call("share", "{\"title\":\"T\",\"text\":\"Look\",\"url\":\"\"}");
        send = screen.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("Look", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
