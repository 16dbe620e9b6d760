/*
 * Batches event objects and posts them as a JSON array in a form-encoded body to a remote report
 * endpoint, using a two-thread pool. Callers pass lists to a(list, immediately). Immediate lists
 * are copied and sent by their own task, while the others join a shared queue that flush() later
 * drains through sendQueue. Every send goes through buildEventsJson, then buildBody, then post,
 * and any failure is logged and dropped with no retry.
 */
package com.tencent.mm.opensdk.a;

import com.tencent.mm.opensdk.utils.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class b implements a {
    private final ExecutorService executor;
    /**
     * Shared between caller threads and pool tasks, so each access here synchronizes on the list
     * itself, and it holds at most 200 events.
     */
    final List<f> queue;

    public b() {
        this.queue = new ArrayList<>();
        this.executor = Executors.newFixedThreadPool(2, new ReportThreadFactory());
    }

    // Sends all queued events and empties the queue.
    static void sendQueue(b sender) {
        ArrayList<f> pending;
        synchronized (sender.queue) {
            if (sender.queue.isEmpty()) {
                return;
            }
            // Copying and clearing under the lock lets the network post run outside it, so new
            // events can be queued while a batch is in flight; a batch that fails to send is not
            // requeued.
            pending = new ArrayList<>(sender.queue);
            sender.queue.clear();
        }
        send(pending);
    }

    static void sendEvents(List<f> events) {
        send(events);
    }

    private static String buildEventsJson(List<f> list) {
        try {
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < list.size(); i++) {
                f event = list.get(i);
                if (event != null) {
                    JSONObject json = event.b();
                    if (json != null) {
                        jsonArray.put(json);
                    }
                }
            }
            // Null elements and events whose b() returns null are skipped, and if none remain,
            // null is returned so send posts nothing.
            return jsonArray.length() == 0 ? null : jsonArray.toString();
        } catch (Throwable e) {
            Log.w("MicroMsg.SDK.PayReport", "buildEventsJson fail: " + e.getMessage());
            return null;
        }
    }

    private static boolean post(String body) {
        HttpURLConnection connection = null;
        OutputStream outputStream = null;
        try {
            connection = (HttpURLConnection) new URL("https://log.wechatpay.cn/mmpayendpointreport/opensdkreport").openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Content-Length is set from the UTF-8 byte count, not the string length, because
            // encoded characters can take several bytes.
            byte[] bytes = body.getBytes("UTF-8");
            connection.setRequestProperty("Content-Length", String.valueOf(bytes.length));
            outputStream = connection.getOutputStream();
            outputStream.write(bytes);
            outputStream.flush();
            int responseCode = connection.getResponseCode();
            // Any 2xx code counts as success, and the matching stream is drained before
            // disconnecting.
            boolean success = responseCode >= 200 && responseCode < 300;
            readToEnd(success ? connection.getInputStream() : connection.getErrorStream());
            if (!success) {
                Log.w("MicroMsg.SDK.PayReport", "report http code=" + responseCode);
            }
            return success;
        } catch (IOException e) {
            Log.w("MicroMsg.SDK.PayReport", "report io ex: " + e.getMessage());
            return false;
        } catch (Throwable e) {
            Log.w("MicroMsg.SDK.PayReport", "report ex: " + e.getMessage());
            return false;
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Throwable ignored) {
                }
            }
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    // Reads the response to its end, then closes it.
    private static void readToEnd(InputStream inputStream) {
        if (inputStream == null) {
            return;
        }
        try {
            byte[] buffer = new byte[512];
            while (inputStream.read(buffer) != -1) {
            }
        } catch (Throwable ignored) {
        } finally {
            try {
                inputStream.close();
            } catch (Throwable ignored) {
            }
        }
    }

    private static String buildBody(String eventsJson) {
        try {
            // Both values are URL-encoded so characters such as & or = inside the JSON cannot
            // split the form fields.
            return "keyid=" + URLEncoder.encode("YOUR_REPORT_KEY_ID", "UTF-8") + "&events=" + URLEncoder.encode(eventsJson, "UTF-8");
        } catch (Throwable e) {
            Log.w("MicroMsg.SDK.PayReport", "buildBody fail: " + e.getMessage());
            return null;
        }
    }

    private static void send(List<f> list) {
        String body;
        String eventsJson = buildEventsJson(list);
        if (eventsJson == null || (body = buildBody(eventsJson)) == null) {
            return;
        }
        post(body);
    }

    @Override
    public final void flush() {
        try {
            // Runs sendQueue on a pool thread so flush returns at once, and a rejected task is
            // logged instead of thrown.
            executor.execute(new SendQueueTask(this));
        } catch (Throwable e) {
            Log.w("MicroMsg.SDK.PayReport", "flush drop: " + e.getMessage());
        }
    }

    @Override
    public final void a(List<f> list, boolean immediately) {
        if (list == null || list.isEmpty()) {
            return;
        }
        try {
            if (immediately) {
                // The list is copied so later changes by the caller do not affect the batch being
                // sent.
                executor.execute(new SendEventsTask(new ArrayList<>(list)));
                return;
            }
            synchronized (this.queue) {
                this.queue.addAll(list);
                // Trimming from the front drops the oldest events first: for example, 190 queued
                // plus 20 new gives 210, and the first 10 are removed to leave 200.
                while (this.queue.size() > 200) {
                    this.queue.remove(0);
                }
            }
        } catch (Throwable e) {
            Log.w("MicroMsg.SDK.PayReport", "report drop: " + e.getMessage());
        }
    }
}
