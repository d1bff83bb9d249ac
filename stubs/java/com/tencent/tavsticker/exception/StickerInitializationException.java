package com.tencent.tavsticker.exception;

/**
 * Stand-in for TAVSticker's init failure (vendor SDK, not served).
 */
public class StickerInitializationException extends Exception {
    public StickerInitializationException(String message) {
        super(message);
    }
}
