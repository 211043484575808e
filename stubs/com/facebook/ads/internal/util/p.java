// Stand-in for the ad SDK's thread factory (an ad service, not rebuilt): the HTTP pool's threads.
package com.facebook.ads.internal.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class p implements ThreadFactory {
    private final AtomicInteger count = new AtomicInteger();

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "ads-http-" + count.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    }
}
