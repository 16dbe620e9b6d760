package com.tencent.mm.opensdk.a;

/**
 * Sends the queued events.
 */
final class e implements Runnable {
    private final b H;

    e(b sender) {
        this.H = sender;
    }

    @Override
    public final void run() {
        b.access$600(H);
    }
}
