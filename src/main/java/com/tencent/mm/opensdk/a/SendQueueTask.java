/*
 * Runnable that calls b.sendQueue with the sender it was built with when run.
 */
package com.tencent.mm.opensdk.a;

/**
 * Sends the queued events.
 */
final class SendQueueTask implements Runnable {
    private final b sender;

    SendQueueTask(b sender) {
        this.sender = sender;
    }

    @Override
    public final void run() {
        b.sendQueue(sender);
    }
}
