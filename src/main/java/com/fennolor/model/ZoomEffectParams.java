/*
 * A zoom region for a span of time, given as an origin point in normalized coordinates and a scale
 * factor; endTime is kept equal to start plus duration. After setNaturalSize, calculateRect works
 * out a crop rectangle whose size is the natural size divided by the scale and whose position
 * centers on the origin. Near the edges the position is pulled in so the crop lies inside the
 * frame.
 */
package com.fennolor.model;

import com.fennolor.utils.Constants;
import com.tencent.tav.coremedia.CGRect;
import com.tencent.tav.coremedia.CGSize;

/**
 * <缩放效果对象>
 */
public class ZoomEffectParams extends BaseEffectParams {
    private float endTime;
    private float originX;
    private float originY;
    private float scale;

    public Constants.CLIP_ORDER part;

    private CGSize naturalSize; //视频自然尺寸
    private CGRect resultRect; //生成后的区域

    public ZoomEffectParams(String path, float startTime, float duration, float originX, float originY, float scale, Constants.CLIP_ORDER part) {
        super(path, startTime, duration);
        this.endTime = startTime + duration;
        this.originX = originX;
        this.originY = originY;
        this.scale = scale;
        this.part = part;
    }

    /**
     * Must be set before calculateRect, which reads its width and height.
     */
    public void setNaturalSize(CGSize naturalSize) {
        this.naturalSize = naturalSize;
    }

    /**
     * 时间转换偏移
     */
    public void setTimeOffset(float offset) {
        // Start and end move together so the duration is kept; for example, start 1, duration 2
        // and offset 3 give start 4 and end 6.
        this.startTime += offset;
        this.endTime = this.startTime + this.duration;
    }

    /**
     * 计算缩放效果生成后的区域，以左上角为原点
     */
    public void calculateRect() {
        // For example, 1920x1080 at scale 2 gives a 960x540 crop.
        float cutWidth = naturalSize.width / this.scale;
        float cutHeight= naturalSize.height / this.scale;

        float rectX = 0;
        float rectY= 0;

        // Half the crop as a fraction of the frame; scale 2 gives 0.25, so origins within 0.25 of
        // an edge are clamped.
        float threshold = 1.0f / (this.scale * 2);

        // Normalized left edge centered on the origin; at originX 0.5, width 1920 and scale 2 this
        // is (960 - 480) / 1920 = 0.25.
        rectX = (this.originX * naturalSize.width - cutWidth / 2) / naturalSize.width;
        rectY = (this.originY * naturalSize.height - cutHeight / 2) / naturalSize.height;
        if (threshold >= this.originX || this.originX >= 1.0f - threshold || this.originY <= threshold || this.originY >= 1.0f - threshold)
        {
            if (this.originX < threshold)
            {
                // Near the left edge x snaps to 0; at originX 0.1 and scale 2 the unclamped value
                // would be (192 - 480) / 1920 = -0.15.
                rectX = 0.0f;
                if (this.originY < threshold)
                {
                    rectY = 0.0f;
                }
                else if (this.originY > 1.0f - threshold)
                {
                    rectY = 1.0f - (1.0f / this.scale);
                }
            }
            else if (this.originX > threshold && this.originX < 1.0f - threshold)
            {
                if (this.originY < threshold)
                {
                    rectY = 0.0f;
                }
                else if (this.originY > 1.0f - threshold)
                {
                    rectY = 1.0f - (1.0f / this.scale);
                }
            }
            else if (this.originX > 1.0f - threshold)
            {
                // Near the right edge the crop sits flush right: 1 - 1/scale, which is 0.5 at
                // scale 2.
                rectX = 1.0f - (1.0f / this.scale);
                if (this.originY < threshold)
                {
                    rectY = 0.0f;
                }
                else if (this.originY > 1.0f - threshold)
                {
                    rectY = 1.0f - (1.0f / this.scale);
                }
            }
        }

        // Position is stored as a fraction of the frame, but width and height are in the natural
        // size's units.
        resultRect = new CGRect(rectX, rectY, cutWidth, cutHeight);
    }

    public float getEndTime() {
        return endTime;
    }

    public com.tencent.tav.coremedia.CGRect getResultRect() {
        return resultRect;
    }
}
