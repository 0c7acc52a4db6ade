package com.branotra.smartcontrollerapp

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.SeekBar

/**
 * A SeekBar drawn and dragged bottom to top: the bottom end is 0 and the top end is max. A drag
 * sets the progress, so the OnSeekBarChangeListener hears it as usual.
 */
class VerticalSeekBar : SeekBar {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(h, w, oldh, oldw)
    }

    @Synchronized
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec)
        setMeasuredDimension(measuredHeight, measuredWidth)
    }

    override fun onDraw(c: Canvas) {
        c.rotate(-90f)
        c.translate(-height.toFloat(), 0f)
        super.onDraw(c)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        when (event.action) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> {
                val span = height - paddingTop - paddingBottom
                if (span > 0) {
                    val fromBottom = (height - paddingBottom - event.y).coerceIn(0f, span.toFloat())
                    setProgressAndThumb((max * fromBottom / span).toInt())
                }
            }
        }
        return true
    }

    /**
     * Sets the progress and moves the thumb to it; the rotated bar does not move its thumb on a
     * plain setProgress.
     */
    fun setProgressAndThumb(progress: Int) {
        setProgress(progress)
        onSizeChanged(width, height, 0, 0)
    }
}
