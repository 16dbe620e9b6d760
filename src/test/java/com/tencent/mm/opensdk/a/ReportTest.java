/*
 * Checks the report sender b against a local HTTPS endpoint: events are sent at once, or queued by
 * a(list, false) until flush posts them. Each report arrives as a form with keyid and a JSON array
 * of events, and nextEvents waits up to ten seconds for the next one. Null events and events whose
 * JSON is null are left out, the queue keeps only the newest 200, and empty input posts nothing.
 */
package com.tencent.mm.opensdk.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.fendaza.stubs.ReportEndpoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Events sent at once or queued and flushed, posted to the report endpoint's stand-in, which this JVM
 * reaches under the code's own host name (src/test/hosts) and trusts (the build's keystore).
 */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {
    /**
     * The endpoint's key comes from the keystore the JVM trusts, named by the javax.net.ssl system
     * properties; construction fails if the password property is unset.
     */
    private final ReportEndpoint endpoint = new ReportEndpoint(System.getProperty("javax.net.ssl.trustStore"),
            System.getProperty("javax.net.ssl.trustStorePassword").toCharArray());
    private final b sender = new b();

    /**
     * Declared so that the field initialisers can throw checked exceptions.
     */
    public ReportTest() throws Exception {
    }

    @After
    public void stop() {
        endpoint.close();
    }

    private static f event(int n) {
        return () -> new org.json.JSONObject(Collections.singletonMap("n", n));
    }

    private static List<f> events(int from, int to) {
        List<f> list = new ArrayList<>();
        for (int n = from; n < to; n++) list.add(event(n));
        return list;
    }

    private JSONArray nextEvents() throws Exception {
        Map<String, String> report = endpoint.next(10_000);
        assertEquals("YOUR_REPORT_KEY_ID", report.get("keyid"));
        return new JSONArray(report.get("events"));
    }

    @Test
    public void sendsAtOnceLeavingOutNullEvents() throws Exception {
        sender.a(Arrays.asList(event(1), null, () -> null, event(2)), true);
        assertEquals("[{\"n\":1},{\"n\":2}]", nextEvents().toString());
    }

    @Test
    public void queuesUntilFlushThenSendsAllInOnePost() throws Exception {
        sender.a(events(0, 3), false);
        // 300 ms with no report is taken to mean nothing was posted; the second flush finds the
        // queue empty and posts nothing.
        assertNull(endpoint.next(300));
        sender.flush();
        assertEquals("[{\"n\":0},{\"n\":1},{\"n\":2}]", nextEvents().toString());
        sender.flush();
        assertNull(endpoint.next(300));
    }

    @Test
    public void queueKeepsTheNewest200() throws Exception {
        // 210 events are queued over two calls; the oldest 10 are dropped, so the post holds n =
        // 10 through 209.
        sender.a(events(0, 190), false);
        sender.a(events(190, 210), false);
        sender.flush();
        JSONArray sent = nextEvents();
        assertEquals(200, sent.length());
        assertEquals(10, sent.getJSONObject(0).getInt("n"));
        assertEquals(209, sent.getJSONObject(199).getInt("n"));
    }

    @Test
    public void sendsNothingForNoEvents() throws Exception {
        sender.a(Collections.emptyList(), true);
        // A null list, an empty list and a list holding only null all send nothing, even after
        // flush.
        sender.a(null, true);
        sender.a(Collections.singletonList(null), true);
        sender.flush();
        assertNull(endpoint.next(300));
    }
}
