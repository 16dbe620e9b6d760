package com.tencent.mm.opensdk.a;

import java.util.List;

/**
 * Sends the given events at once.
 */
final class d implements Runnable {
    private final List<f> G;

    d(b sender, List<f> list) {
        this.G = list;
    }

    @Override
    public final void run() {
        b.access$700(G);
    }
}
