package com.tencent.tav.coremedia;

import android.graphics.PointF;

/**
 * Stand-in for the TAV SDK's rectangle (vendor SDK, not served): an origin and a size.
 */
public class CGRect {
    public PointF origin;
    public CGSize size;

    public CGRect(float x, float y, float width, float height) {
        origin = new PointF(x, y);
        size = new CGSize(width, height);
    }

    @Override
    public String toString() {
        return "(" + origin.x + "," + origin.y + " " + size + ")";
    }
}
