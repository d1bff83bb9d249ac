/*
 * Two single-thread executors each run their tasks one at a time in submission order, so a slow
 * transport task never holds up status tasks, and the reverse.
 */
package com.melvatia.sdk;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Transport work and status work each run in order on their own thread, off the game's thread.
 */
public class TaskRunner {
    private static final ExecutorService transportExecutor = Executors.newSingleThreadExecutor(r -> newThread(r, "melvatia-transport"));
    private static final ExecutorService statusExecutor = Executors.newSingleThreadExecutor(r -> newThread(r, "melvatia-status"));

    private static Thread newThread(Runnable r, String name) {
        Thread thread = new Thread(r, name);
        // Daemon threads do not keep the JVM alive once the other threads end.
        thread.setDaemon(true);
        return thread;
    }

    public static void runTransportTask(Runnable task) {
        transportExecutor.execute(task);
    }

    public static void runStatusTask(Runnable task) {
        statusExecutor.execute(task);
    }
}
