package app.scheduler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/*
 * Stand-in (dual-sim SDK internals, not served): the IPC handlers by id. The SDK's modules add
 * theirs with addHandler.
 */
public class SessionManager {
    private final Map<Integer, IpcHandler> handlers = new ConcurrentHashMap<>();

    public void addHandler(int handlerId, IpcHandler handler) {
        handlers.put(handlerId, handler);
    }

    public IpcHandler getHandler(int handlerId) {
        return handlers.get(handlerId);
    }
}
