/*
 * Takes the current selection rectangle and shows the toolbar when it is non-null, hiding it
 * otherwise.
 */
package com.renbebex.assistant.floatui

import android.graphics.RectF
import android.view.View
import android.widget.LinearLayout

/** 裁剪浮层的可见性动作：按是否有选区决定工具条显隐 */
internal class CropToolbarVisibility(private val toolbar: LinearLayout) : (RectF?) -> Unit {
    override fun invoke(rect: RectF?) {
        toolbar.visibility = if (rect != null) View.VISIBLE else View.GONE
    }
}
