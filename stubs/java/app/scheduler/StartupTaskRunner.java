package app.scheduler;

/*
 * Stand-in (dual-sim SDK internals, not served): the SDK's start-up; it has no tasks of its own
 * here and runs once.
 */
public class StartupTaskRunner {
    private static final StartupTaskRunner instance = new StartupTaskRunner();
    private boolean started;

    public static StartupTaskRunner getInstance() {
        return instance;
    }

    public synchronized void run() {
        if (started) return;
        started = true;
        Logger2.info("StartupTaskRunner", "started");
    }
}
