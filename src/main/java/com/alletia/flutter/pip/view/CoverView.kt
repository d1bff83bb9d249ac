package com.alletia.flutter.pip.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout

/**
 * Overlay that turns drags into incremental position updates and short taps into clicks.
 */
class CoverView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    // touch 事件
    private var lastX = 0f
    private var lastY = 0f
    private var downX = 0f
    private var downY = 0f
    private var onPositionUpdateListener: OnPositionUpdateListener? = null

    init {
        // 让视图可点击，以便接收 touch 事件
        setOnClickListener(null)
    }

    fun setOnPositionUpdateListener(onPositionUpdateListener: OnPositionUpdateListener) {
        this.onPositionUpdateListener = onPositionUpdateListener
    }

    /**
     * MOVE reports the change since the previous event, not since DOWN. Raw x going 100, 104, 110
     * gives 4, then 6, so the listener must add them up.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        var isConsume = true
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                lastX = event.rawX
                lastY = event.rawY
                downX = event.rawX
                downY = event.rawY
            }

            MotionEvent.ACTION_MOVE -> {
                val x = event.rawX
                val y = event.rawY

                val changedX = x - lastX
                val changedY = y - lastY

                onPositionUpdateListener?.onUpdate(changedX, changedY)

                lastX = x
                lastY = y
            }

            MotionEvent.ACTION_UP -> {
                // Under 3 px on both axes counts as a tap: the click fires here. Either way the
                // views that had the DOWN (this one or a child) get CANCEL instead of UP, so none
                // stays pressed or clicks a second time.
                if (Math.abs(event.rawX - downX) < 3f && Math.abs(event.rawY - downY) < 3f) {
                    performClick()
                    isConsume = false
                }
                event.action = MotionEvent.ACTION_CANCEL
                super.dispatchTouchEvent(event)
                event.action = MotionEvent.ACTION_UP
                return isConsume
            }
        }
        return super.dispatchTouchEvent(event)
    }
}
