package com.renbebex.assistant.service

import android.accessibilityservice.AccessibilityService
import android.content.Context
import android.view.accessibility.AccessibilityEvent

/** 无障碍服务：把事件交给录制器，并为执行引擎执行手势、返回键与文字输入。 */
class AssistantAccessibilityService : AccessibilityService() {

    override fun onAccessibilityEvent(event: AccessibilityEvent) {}
    override fun onInterrupt() {}

    // TODO(issue 5)
    fun tap(x: Int, y: Int, durationMs: Long = 50): Boolean = false
    fun swipe(x1: Int, y1: Int, x2: Int, y2: Int, durationMs: Long): Boolean = false
    fun back(): Boolean = false
    fun inputText(text: String): Boolean = false
    fun foregroundPackage(): String = ""

    companion object {
        @Volatile var instance: AssistantAccessibilityService? = null
            private set

        fun isEnabled(context: Context): Boolean = false
    }
}
