/*
 * Paints one fixed red ring, 4 dp thick, centred in the view; there is no progress state, so every
 * onDraw draws the same circle at the current size.
 */
package com.rallaria.pandora.srp.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round busy indicator of the record panel: a ring.
 */
public class RoundProgressView extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RoundProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        mPaint.setColor(0xFFE53935);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Half the shorter side less the stroke: 100x60 px at density 2 gives 30 - 8 = 22.
        float r = Math.min(getWidth(), getHeight()) / 2f - mPaint.getStrokeWidth();
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r, mPaint);
    }
}
