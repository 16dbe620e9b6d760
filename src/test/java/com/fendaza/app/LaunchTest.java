/*
 * Builds MainActivity as Android would and checks how it sets up the WebView: start URL, user
 * agent suffix, JavaScript, DOM storage, mixed content, cookies, transparent system bars and the
 * FendaZaBridge interface. It prints what it saw before asserting, so the output shows the setup
 * even when an assertion fails.
 */
package com.fendaza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.webkit.CookieManager;
import android.webkit.WebSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app starting as Android starts it. Also the README's start command, so it says what it saw. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void startsTheWebViewOnTheSite() {
        Page page = new Page();
        WebSettings settings = page.webView.getSettings();
        System.out.println("MainActivity created; layout activity_main, WebView " + page.webView);
        System.out.println("loaded:     " + page.web.getLastLoadedUrl());
        System.out.println("user agent: " + settings.getUserAgentString());
        System.out.println("bridge:     FendaZaBridge -> " + page.web.getJavascriptInterface("FendaZaBridge"));

        assertEquals("https://app-h5.example/", page.web.getLastLoadedUrl());
        // Only the suffix is fixed by the app; the text before it is not checked.
        assertTrue(settings.getUserAgentString().endsWith(" FendaZaApp/1.0"));
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        // MIXED_CONTENT_NEVER_ALLOW stops an https page from loading http resources.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
        assertTrue(CookieManager.getInstance().acceptCookie());
        assertEquals(Color.TRANSPARENT, page.activity.getWindow().getStatusBarColor());
        assertEquals(Color.TRANSPARENT, page.activity.getWindow().getNavigationBarColor());
        assertNotNull(page.web.getJavascriptInterface("FendaZaBridge"));
    }
}
