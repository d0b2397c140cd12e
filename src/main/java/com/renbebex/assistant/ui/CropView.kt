/*
 * Lets the user drag out a rectangle over the view, dims everything outside it, and outlines it
 * with a white border and four yellow corner marks. Touch events update one shared RectF and a
 * hasRect flag. A down collapses the rectangle to a point, each move stretches it between that
 * point and the finger, and an up keeps it, or drops it if either side is under 10 px. Callbacks
 * report the start, each change and the final result, which is null when the selection is dropped,
 * and onDraw paints only while hasRect is set.
 */
package com.renbebex.assistant.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.max
import kotlin.math.min

/** 拖拽框选视图 */
class CropView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    /**
     * Invoked on each ACTION_DOWN, after the rectangle is reset to the touch point.
     */
    var onCropStarted: (() -> Unit)? = null
    /**
     * Receives the live cropRect on every move and on a kept release, and null when a release
     * drops the selection.
     */
    var onCropChanged: ((RectF?) -> Unit)? = null
    var onCropFinished: ((RectF?) -> Unit)? = null

    /**
     * Anchor of the drag, fixed at the down point while moves pull the opposite corner.
     */
    private var downX = 0f
    private var downY = 0f
    private val cropRect = RectF()
    /**
     * Read by both onDraw and rect; clearSelection resets only this flag and leaves cropRect's
     * coordinates as they were.
     */
    private var hasRect = false

    private val maskPaint = Paint().apply {
        color = Color.argb(110, 0, 0, 0)
        style = Paint.Style.FILL
    }
    private val borderPaint = Paint().apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = 3f
    }
    private val cornerPaint = Paint().apply {
        color = Color.parseColor("#FFD600")
        style = Paint.Style.FILL
    }

    /**
     * Hands out the internal cropRect itself, so a later touch changes the object a caller already
     * holds.
     */
    val rect: RectF? get() = if (hasRect) cropRect else null

    fun clearSelection() { hasRect = false; invalidate() }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x; downY = event.y
                hasRect = true
                cropRect.set(downX, downY, downX, downY)
                onCropStarted?.invoke()
                invalidate()
            }
            MotionEvent.ACTION_MOVE -> {
                // min/max keep left<=right and top<=bottom whichever way the finger goes, e.g.
                // down at (200,300) and finger at (120,350) gives left 120, top 300, right 200,
                // bottom 350.
                cropRect.set(
                    min(downX, event.x), min(downY, event.y),
                    max(downX, event.x), max(downY, event.y)
                )
                onCropChanged?.invoke(cropRect)
                invalidate()
            }
            MotionEvent.ACTION_UP -> {
                // 选区过小视为取消
                if (cropRect.width() < 10 || cropRect.height() < 10) {
                    // A 150x8 drag ends here: hasRect is cleared and both callbacks get null.
                    hasRect = false
                    onCropChanged?.invoke(null)
                    onCropFinished?.invoke(null)
                } else {
                    onCropChanged?.invoke(cropRect)
                    onCropFinished?.invoke(cropRect)
                }
                invalidate()
            }
        }
        // Returning true for every action claims the gesture, so later moves and the up keep
        // arriving here.
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (!hasRect) return
        // 遮罩
        canvas.drawRect(0f, 0f, width.toFloat(), cropRect.top, maskPaint)
        // With the top strip, these tile the dim area without overlap: full-width strips above and
        // below, and side pieces spanning only the rectangle's height.
        canvas.drawRect(0f, cropRect.bottom, width.toFloat(), height.toFloat(), maskPaint)
        canvas.drawRect(0f, cropRect.top, cropRect.left, cropRect.bottom, maskPaint)
        canvas.drawRect(cropRect.right, cropRect.top, width.toFloat(), cropRect.bottom, maskPaint)
        // 边框
        canvas.drawRect(cropRect, borderPaint)
        // 四角标记
        val c = 18f
        // Each mark is an 18 px square inside its corner, so on a selection narrower or shorter
        // than 36 px the marks overlap.
        canvas.drawRect(cropRect.left, cropRect.top, cropRect.left + c, cropRect.top + c, cornerPaint)
        canvas.drawRect(cropRect.right - c, cropRect.top, cropRect.right, cropRect.top + c, cornerPaint)
        canvas.drawRect(cropRect.left, cropRect.bottom - c, cropRect.left + c, cropRect.bottom, cornerPaint)
        canvas.drawRect(cropRect.right - c, cropRect.bottom - c, cropRect.right, cropRect.bottom, cornerPaint)
    }
}
