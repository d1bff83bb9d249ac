// Pigeon-style bindings of the Flutter side's NativeApi and AudioApi (the Pigeon tool generates
// this file from the Dart API definition; here it is kept by hand). Each method is one
// BasicMessageChannel "dev.flutter.pigeon.<Api>.<method>" with the standard codec: a payload
// travels as a map {"content": value}, a reply as {"result": map} or {"error": {...}}.
package com.alletia.flutter.pigeon;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;

import java.util.HashMap;
import java.util.Map;

/**
 * The unchecked casts apply to maps decoded by the standard codec, whose runtime types the codec
 * decides.
 */
@SuppressWarnings({"unused", "unchecked"})
public class Pigeon {

    // Payload received from Dart. fromMap reads "content", and a value that isn't a String throws
    // ClassCastException, which handle turns into an error reply.
    public static class StringPayload {
        private String content;
        public String getContent() { return content; }
        public void setContent(String setterArg) { this.content = setterArg; }

        Map<String, Object> toMap() {
            Map<String, Object> toMapResult = new HashMap<>();
            toMapResult.put("content", content);
            return toMapResult;
        }

        static StringPayload fromMap(Map<String, Object> map) {
            StringPayload fromMapResult = new StringPayload();
            fromMapResult.content = (String) map.get("content");
            return fromMapResult;
        }
    }

    // Only ever sent back to Dart, so it has toMap and no fromMap; IntPayload is the same.
    public static class BooleanPayload {
        private Boolean content;
        public Boolean getContent() { return content; }
        public void setContent(Boolean setterArg) { this.content = setterArg; }

        Map<String, Object> toMap() {
            Map<String, Object> toMapResult = new HashMap<>();
            toMapResult.put("content", content);
            return toMapResult;
        }
    }

    public static class IntPayload {
        /**
         * A Long, so the codec writes it as a 64-bit int.
         */
        private Long content;
        public Long getContent() { return content; }
        public void setContent(Long setterArg) { this.content = setterArg; }

        Map<String, Object> toMap() {
            Map<String, Object> toMapResult = new HashMap<>();
            toMapResult.put("content", content);
            return toMapResult;
        }
    }

    public static class MapPayload {
        /**
         * Object keys, matching the HashMap<Object, Object> into which the standard codec decodes
         * a Dart map.
         */
        private Map<Object, Object> content;
        public Map<Object, Object> getContent() { return content; }
        public void setContent(Map<Object, Object> setterArg) { this.content = setterArg; }

        Map<String, Object> toMap() {
            Map<String, Object> toMapResult = new HashMap<>();
            toMapResult.put("content", content);
            return toMapResult;
        }

        static MapPayload fromMap(Map<String, Object> map) {
            MapPayload fromMapResult = new MapPayload();
            fromMapResult.content = (Map<Object, Object>) map.get("content");
            return fromMapResult;
        }
    }

    /** Generated interface from Pigeon that represents a handler of messages from Flutter. */
    public interface NativeApi {
        void exitFlutter();
        void sendBroadcast(MapPayload arg);
        MapPayload getData(MapPayload arg);
        void fullScreen();
        BooleanPayload isPad();

        /** Sets up an instance of `NativeApi` to handle messages through the `binaryMessenger`. */
        static void setup(BinaryMessenger binaryMessenger, NativeApi api) {
            handle(binaryMessenger, "dev.flutter.pigeon.NativeApi.exitFlutter", api, message -> { api.exitFlutter(); return null; });
            handle(binaryMessenger, "dev.flutter.pigeon.NativeApi.sendBroadcast", api,
                    message -> { api.sendBroadcast(MapPayload.fromMap((Map<String, Object>) message)); return null; });
            handle(binaryMessenger, "dev.flutter.pigeon.NativeApi.getData", api, message -> {
                // Unlike sendBroadcast, a null message passes on to the api as null, and a null
                // result is sent as {"result": null}.
                MapPayload output = api.getData(message == null ? null : MapPayload.fromMap((Map<String, Object>) message));
                return output == null ? null : output.toMap();
            });
            handle(binaryMessenger, "dev.flutter.pigeon.NativeApi.fullScreen", api, message -> { api.fullScreen(); return null; });
            // isPad must return a payload; a null return ends in NullPointerException and an error
            // reply. startRecord, stopRecord and playAudio below behave the same way.
            handle(binaryMessenger, "dev.flutter.pigeon.NativeApi.isPad", api, message -> api.isPad().toMap());
        }
    }

    /** Generated interface from Pigeon that represents a handler of messages from Flutter. */
    public interface AudioApi {
        BooleanPayload startRecord(StringPayload arg);
        StringPayload stopRecord();
        IntPayload playAudio(StringPayload arg);
        void pauseAudio();
        void release();

        /** Sets up an instance of `AudioApi` to handle messages through the `binaryMessenger`. */
        static void setup(BinaryMessenger binaryMessenger, AudioApi api) {
            handle(binaryMessenger, "dev.flutter.pigeon.AudioApi.startRecord", api,
                    message -> api.startRecord(StringPayload.fromMap((Map<String, Object>) message)).toMap());
            handle(binaryMessenger, "dev.flutter.pigeon.AudioApi.stopRecord", api, message -> api.stopRecord().toMap());
            handle(binaryMessenger, "dev.flutter.pigeon.AudioApi.playAudio", api,
                    message -> api.playAudio(StringPayload.fromMap((Map<String, Object>) message)).toMap());
            handle(binaryMessenger, "dev.flutter.pigeon.AudioApi.pauseAudio", api, message -> { api.pauseAudio(); return null; });
            handle(binaryMessenger, "dev.flutter.pigeon.AudioApi.release", api, message -> { api.release(); return null; });
        }
    }

    // Turns the decoded message into the value placed under "result".
    private interface Call {
        Object run(Object message);
    }

    /** One channel per method; a null api unregisters it. */
    private static void handle(BinaryMessenger binaryMessenger, String name, Object api, Call call) {
        // A new channel object is made per call. The handler is stored in the messenger under the
        // channel name, so the object itself needn't be kept.
        BasicMessageChannel<Object> channel = new BasicMessageChannel<>(binaryMessenger, name, new StandardMessageCodec());
        if (api == null) {
            channel.setMessageHandler(null);
            return;
        }
        // Every reply is a map with exactly one key. Void methods give {"result": null}, and
        // getData gives {"result": {"content": {...}}}.
        channel.setMessageHandler((message, reply) -> {
            Map<String, Object> wrapped = new HashMap<>();
            try {
                wrapped.put("result", call.run(message));
            } catch (Exception exception) {
                wrapped.put("error", wrapError(exception));
            }
            reply.reply(wrapped);
        });
    }

    private static Map<String, Object> wrapError(Exception exception) {
        Map<String, Object> errorMap = new HashMap<>();
        // Example: a ClassCastException gives code "ClassCastException" and, as its message, the
        // exception's toString, which is the class name followed by its text.
        errorMap.put("message", exception.toString());
        errorMap.put("code", exception.getClass().getSimpleName());
        errorMap.put("details", null);
        return errorMap;
    }
}
