/*
 * A zero-argument action that hides the given crop toolbar by setting it to GONE.
 */
package com.renbebex.assistant.floatui

import android.view.View
import android.widget.LinearLayout

/** 裁剪浮层的可见性动作：隐藏工具条 */
internal class HideToolbarAction(private val toolbar: LinearLayout) : () -> Unit {
    override fun invoke() {
        toolbar.visibility = View.GONE
    }
}
