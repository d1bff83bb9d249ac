/*
 * A process-wide singleton that routes event maps to consumers registered under a message-type
 * string. Each type keeps its own CopyOnWriteArrayList. Dispatch therefore walks a snapshot, and
 * adding or removing consumers during dispatch never raises ConcurrentModificationException.
 * Consumers run synchronously on the dispatching thread, in the order they were registered.
 */
package top.calsanex.tencent_im_plugin.dispatch;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class TimMessageDispatcher {

    private final Map<String, CopyOnWriteArrayList<TimMessageConsumer>> consumers = new ConcurrentHashMap<>();

    private TimMessageDispatcher(){

    }

    public void regConsumer(String messageType, TimMessageConsumer consumer){
        // addIfAbsent compares with equals, so registering the same consumer twice keeps only one
        // entry.
        consumers.computeIfAbsent(messageType, k -> new CopyOnWriteArrayList<>()).addIfAbsent(consumer);
    }

    public void removeConsumer(String messageType, TimMessageConsumer consumer){
        List<TimMessageConsumer> list = consumers.get(messageType);
        if (list != null) list.remove(consumer);
    }

    public void dispatchMessage(String messageType, Map<String,Object> message){
        List<TimMessageConsumer> list = consumers.get(messageType);
        // A type with no consumers drops the message silently.
        if (list == null) return;
        for (TimMessageConsumer consumer : list) {
            consumer.dispatch(message);
        }
    }

    public interface TimMessageConsumer{
        void dispatch(Map<String,Object> message);
    }

    /**
     * The holder class creates the instance on the first getInstance call.
     */
    private static class Instance{
        static TimMessageDispatcher instance = new TimMessageDispatcher();
    }

    public static TimMessageDispatcher getInstance(){
        return Instance.instance;
    }

}
