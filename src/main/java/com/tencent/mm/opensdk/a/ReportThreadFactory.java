package com.tencent.mm.opensdk.a;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes the report pool's threads: named, and daemons so a pending report never keeps the process alive.
 */
final class ReportThreadFactory implements ThreadFactory {
    private final AtomicInteger threadCount = new AtomicInteger();

    @Override
    public final Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "MicroMsg.SDK.PayReport-" + threadCount.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    }
}
