/*
 * Runnable that hands the event list it was built with to b.sendEvents when run.
 */
package com.tencent.mm.opensdk.a;

import java.util.List;

/**
 * Sends the given events at once.
 */
final class SendEventsTask implements Runnable {
    private final List<f> events;

    SendEventsTask(List<f> events) {
        this.events = events;
    }

    @Override
    public final void run() {
        b.sendEvents(events);
    }
}
