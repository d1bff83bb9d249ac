// Stand-in for the Flutter engine's embedding API: method calls and their reply envelopes
// (0 + result, or 1 + code, message, details) over the standard codec.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class StandardMethodCodec {
    public static final StandardMethodCodec INSTANCE = new StandardMethodCodec();
    private final StandardMessageCodec codec = StandardMessageCodec.INSTANCE;

    private ByteBuffer encode(Object... values) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (Object v : values) codec.writeValue(out, v);
        return StandardMessageCodec.wrap(out);
    }

    public ByteBuffer encodeMethodCall(MethodCall call) {
        return encode(call.method, call.arguments);
    }

    public MethodCall decodeMethodCall(ByteBuffer message) {
        message.order(ByteOrder.LITTLE_ENDIAN);
        Object method = codec.readValue(message);
        Object arguments = codec.readValue(message);
        if (!(method instanceof String) || message.hasRemaining()) {
            throw new IllegalArgumentException("Method call corrupted");
        }
        return new MethodCall((String) method, arguments);
    }

    public ByteBuffer encodeSuccessEnvelope(Object result) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        out.write(0);
        codec.writeValue(out, result);
        return StandardMessageCodec.wrap(out);
    }

    public ByteBuffer encodeErrorEnvelope(String errorCode, String errorMessage, Object errorDetails) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        out.write(1);
        codec.writeValue(out, errorCode);
        codec.writeValue(out, errorMessage);
        // A Throwable detail is written as is here; Flutter writes its stack trace string.
        codec.writeValue(out, errorDetails);
        return StandardMessageCodec.wrap(out);
    }

    /** The result of a success envelope; an error envelope throws a FlutterException. */
    public Object decodeEnvelope(ByteBuffer envelope) {
        envelope.order(ByteOrder.LITTLE_ENDIAN);
        byte flag = envelope.get();
        if (flag == 0) {
            Object result = codec.readValue(envelope);
            if (!envelope.hasRemaining()) return result;
        } else if (flag == 1) {
            Object code = codec.readValue(envelope);
            Object message = codec.readValue(envelope);
            Object details = codec.readValue(envelope);
            // Flutter also requires message be null or a String; here a non-String message throws
            // ClassCastException instead of "Envelope corrupted".
            if (code instanceof String && !envelope.hasRemaining()) {
                throw new FlutterException((String) code, (String) message, details);
            }
        }
        throw new IllegalArgumentException("Envelope corrupted");
    }
}
