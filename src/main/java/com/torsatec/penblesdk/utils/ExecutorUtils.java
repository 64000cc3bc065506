/*
 * Builds single-thread pools whose threads are named from a key and the creation time, and runs
 * one-off tasks on them.
 */
package com.torsatec.penblesdk.utils;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ExecutorUtils {
    private static String logTag = "ThreadUtil";

    public static ThreadPoolExecutor createExecutor(String key) {
        SdkLogger.debug(logTag, key);
        ThreadFactory threadFactory = new ThreadFactoryBuilder().setNameFormat("tnt-" + key + "-" + System.currentTimeMillis() + "-%d").build();
        // One worker and a queue of one: a third task submitted while one runs and one waits is
        // rejected with RejectedExecutionException.
        return new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(1), threadFactory, new ThreadPoolExecutor.AbortPolicy());
    }

    public static void executeOnce(Runnable runnable, String key) {
        final ThreadPoolExecutor executor = createExecutor(key);
        executor.execute(runnable);
        // shutdown lets the submitted task finish, after which the pool's thread ends. Each call
        // builds a new pool.
        executor.shutdown();
    }
}
