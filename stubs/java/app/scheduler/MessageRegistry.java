package app.scheduler;

import android.os.Bundle;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/*
 * Stand-in (dual-sim SDK internals, not served): listeners by message id; post hands a message
 * to the listeners of its id.
 */
public class MessageRegistry {
    public interface Listener {
        void onMessage(int messageId, Bundle data);
    }

    private final Map<Integer, List<Listener>> listeners = new ConcurrentHashMap<>();

    public void register(List<Integer> messageIds, Listener listener) {
        for (Integer id : messageIds) {
            listeners.computeIfAbsent(id, k -> new CopyOnWriteArrayList<>()).add(listener);
        }
    }

    public void post(int messageId, Bundle data) {
        List<Listener> list = listeners.get(messageId);
        if (list == null) return;
        for (Listener listener : list) listener.onMessage(messageId, data);
    }
}
