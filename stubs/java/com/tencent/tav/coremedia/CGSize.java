package com.tencent.tav.coremedia;

/**
 * Stand-in for the TAV SDK's size (vendor SDK, not served).
 */
public class CGSize {
    public float width;
    public float height;

    public CGSize(float width, float height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
