package com.tencent.mm.opensdk.a;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes the report pool's threads: named, and daemons so a pending report never keeps the process alive.
 */
final class c implements ThreadFactory {
    private final AtomicInteger F = new AtomicInteger();

    c(b sender) {
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "MicroMsg.SDK.PayReport-" + F.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    }
}
