package com.fendaza.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts MainActivity as Android would and plays the web engine and the page around it: what the page
 * calls on FendaZaBridge, and every answer the app loads as javascript:FendaZaApp._resolve(reqId, json).
 */
final class Page {
    final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    final MainActivity activity = controller.get();
    final WebView webView = activity.findViewById(R.id.webview);
    final ShadowWebView web = shadowOf(webView);
    private final List<String> loads = new ArrayList<>();
    private String lastSeen = web.getLastLoadedUrl();

    Object call(String name, Object... args) throws Exception {
        Object bridge = web.getJavascriptInterface("FendaZaBridge");
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The web engine starting a page in the WebView. */
    void open(String url) {
        web.getWebViewClient().onPageStarted(webView, url, null);
    }

    /** Runs the main looper one task at a time so that no answer hides another. */
    void drain() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (true) {
            String url = web.getLastLoadedUrl();
            if (url != lastSeen) loads.add(lastSeen = url);
            if (looper.isIdle()) return;
            looper.runOneTask();
        }
    }

    /** The answers so far to reqId, as JSON. */
    List<JSONObject> answers(Object reqId) throws Exception {
        drain();
        String prefix = "javascript:FendaZaApp._resolve(" + JSONObject.quote(String.valueOf(reqId)) + ", ";
        List<JSONObject> out = new ArrayList<>();
        for (String url : loads) {
            if (url != null && url.startsWith(prefix)) {
                out.add(new JSONObject(url.substring(prefix.length(), url.length() - 2)));
            }
        }
        return out;
    }

    JSONObject last(Object reqId) throws Exception {
        List<JSONObject> all = answers(reqId);
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    /** Waits up to ten seconds for an answer to reqId that has the given key. */
    JSONObject await(Object reqId, String key) throws Exception {
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            for (JSONObject answer : answers(reqId)) {
                if (answer.has(key)) return answer;
            }
        }
        throw new AssertionError("no answer with " + key + " to " + reqId);
    }
}
