package app.scheduler;

import android.os.HandlerThread;
import android.os.Looper;

/*
 * Stand-in (dual-sim SDK internals, not served): runs each task on its own named thread; one
 * worker looper for handlers.
 */
public class TaskExecutor {
    private HandlerThread looperThread;

    public void execute(Runnable task, String name) {
        new Thread(task, name).start();
    }

    public synchronized Looper getLooper() {
        if (looperThread == null) {
            looperThread = new HandlerThread("task_executor");
            looperThread.start();
        }
        return looperThread.getLooper();
    }
}
