package app.scheduler;

import android.os.Bundle;

/*
 * Stand-in (dual-sim SDK internals, not served): a module that answers IPC commands. It fills
 * result and returns 0 on success.
 */
public interface IpcHandler {
    int handle(int command, Bundle data, Bundle result);
}
