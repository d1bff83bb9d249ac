package com.tencent.tavsticker.model;

/**
 * Stand-in for TAVSticker's editable text layer (vendor SDK, not served).
 */
public class TAVStickerTextItem {
    private String text = "";
    private String fontPath;

    public void setText(String text) {
        this.text = text;
    }

    public void setFontPath(String fontPath) {
        this.fontPath = fontPath;
    }

}
