// Stand-in for the Flutter engine's embedding API (the engine and the Dart VM are not rebuilt
// here). As the platform side's BinaryMessenger it routes each channel to the handler the program
// set. Its Dart side stands for the app's Dart code: invokeFromDart/sendFromDart send a message as
// Dart would (the reply comes back as Dart would see it), and every message the platform sends to
// Dart is kept in sentToDart (no Dart code answers it: a reply is null, i.e. not implemented).
package io.flutter.embedding.engine.dart;

import io.flutter.embedding.engine.FlutterJNI;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.FlutterException;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.StandardMethodCodec;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, BinaryMessageHandler> handlers = new ConcurrentHashMap<>();
    private DartEntrypoint entrypoint;
    private final FlutterJNI flutterJNI;

    /** Messages the platform sent to Dart, in order. */
    public final List<Message> sentToDart = Collections.synchronizedList(new ArrayList<>());

    public DartExecutor(FlutterJNI flutterJNI) {
        this.flutterJNI = flutterJNI;
    }

    public void executeDartEntrypoint(DartEntrypoint dartEntrypoint) {
        if (entrypoint != null) return; // the real engine runs one entrypoint per engine
        entrypoint = dartEntrypoint;
        flutterJNI.runBundleAndSnapshotFromLibrary(dartEntrypoint.pathToBundle, dartEntrypoint.dartEntrypointFunctionName);
    }

    public boolean isExecutingDart() {
        return entrypoint != null;
    }

    /** The entrypoint running, null before one is executed. */
    public DartEntrypoint getEntrypoint() {
        return entrypoint;
    }

    @Override
    public void send(String channel, ByteBuffer message) {
        send(channel, message, null);
    }

    @Override
    public void send(String channel, ByteBuffer message, BinaryReply callback) {
        sentToDart.add(new Message(channel, message));
        if (callback != null) callback.reply(null);
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) handlers.remove(channel);
        else handlers.put(channel, handler);
    }

    // ---- the Dart side ----

    /** Sends a message from Dart; with no platform handler on the channel the reply is null. */
    public void sendFromDart(String channel, ByteBuffer message, BinaryReply reply) {
        BinaryMessageHandler handler = handlers.get(channel);
        BinaryReply r = reply != null ? reply : b -> { };
        if (handler == null) {
            r.reply(null);
            return;
        }
        if (message != null) message.rewind();
        handler.onMessage(message, r);
    }

    /** Calls a method on a platform MethodChannel as Dart would; the reply fills the returned object. */
    public DartReply invokeFromDart(String channel, String method, Object arguments) {
        DartReply reply = new DartReply();
        sendFromDart(channel, StandardMethodCodec.INSTANCE.encodeMethodCall(new MethodCall(method, arguments)),
                bytes -> {
                    reply.replied = true;
                    if (bytes == null) {
                        reply.notImplemented = true;
                        return;
                    }
                    try {
                        reply.result = StandardMethodCodec.INSTANCE.decodeEnvelope(bytes);
                    } catch (FlutterException e) {
                        reply.errorCode = e.code;
                        reply.errorMessage = e.getMessage();
                    }
                });
        // The reply is complete on return only if the handler answered at once; a handler that
        // replies later fills it in afterwards, so check replied.
        return reply;
    }

    /** The method calls the platform sent to Dart on a channel. */
    public List<MethodCall> methodCallsToDart(String channel) {
        List<MethodCall> calls = new ArrayList<>();
        synchronized (sentToDart) {
            for (Message m : sentToDart) {
                if (m.channel.equals(channel)) calls.add(StandardMethodCodec.INSTANCE.decodeMethodCall(m.data()));
            }
        }
        return calls;
    }

    /** The events an EventChannel sent to Dart on a channel. */
    public List<Object> eventsToDart(String channel) {
        List<Object> events = new ArrayList<>();
        synchronized (sentToDart) {
            for (Message m : sentToDart) {
                // Null messages, which EventChannel sends for endOfStream, are skipped, so an end
                // of stream never shows in this list.
                if (m.channel.equals(channel) && m.bytes != null) {
                    events.add(StandardMethodCodec.INSTANCE.decodeEnvelope(m.data()));
                }
            }
        }
        return events;
    }

    public static final class Message {
        public final String channel;
        final byte[] bytes;

        Message(String channel, ByteBuffer data) {
            this.channel = channel;
            if (data == null) {
                bytes = null;
            } else {
                data.rewind();
                bytes = new byte[data.remaining()];
                data.get(bytes);
            }
        }

        public ByteBuffer data() {
            return bytes == null ? null : ByteBuffer.wrap(bytes);
        }
    }

    /** What Dart receives as the answer to its call. */
    public static final class DartReply {
        public boolean replied;
        public boolean notImplemented;
        public Object result;
        public String errorCode;
        public String errorMessage;
    }

    public static class DartEntrypoint {
        public final String pathToBundle;
        public final String dartEntrypointFunctionName;

        public DartEntrypoint(String pathToBundle, String dartEntrypointFunctionName) {
            this.pathToBundle = pathToBundle;
            this.dartEntrypointFunctionName = dartEntrypointFunctionName;
        }

        public static DartEntrypoint createDefault() {
            return new DartEntrypoint(io.flutter.FlutterInjector.instance().flutterLoader().findAppBundlePath(), "main");
        }
    }
}
