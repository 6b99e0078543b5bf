// Stand-in for the host app's task executor: delayed tasks run in turn on one background daemon thread.
package com.yy.base.taskexecutor;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class YYTaskExecutor {
    private static final ScheduledExecutorService EXECUTOR = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "YYTaskExecutor");
        thread.setDaemon(true);
        return thread;
    });

    public static void execute(Runnable task, long delayMillis) {
        EXECUTOR.schedule(task, delayMillis, TimeUnit.MILLISECONDS);
    }
}
