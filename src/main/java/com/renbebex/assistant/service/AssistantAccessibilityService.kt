/*
 * An accessibility service that forwards every accessibility event to Recorder and, for
 * window-state events, first notes the package. It also performs taps, swipes, the back action and
 * text entry for other code. The connected instance is published in the static instance field from
 * connect until unbind or destroy, so callers reach the service through that field. On connect it
 * starts any task whose id was stored in Prefs before the service was available. Each gesture is
 * one stroke; a caller off the main thread blocks until the gesture's callback arrives or a
 * timeout passes.
 */
package com.renbebex.assistant.service

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Path
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import com.renbebex.assistant.engine.TaskRunner
import com.renbebex.assistant.record.Recorder
import com.renbebex.assistant.store.TaskStore
import com.renbebex.assistant.util.Logs
import com.renbebex.assistant.util.Prefs
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/** 无障碍服务：把事件交给录制器，并为执行引擎执行手势、返回键与文字输入。 */
class AssistantAccessibilityService : AccessibilityService() {

    /** 最近一次窗口切换事件的包名 */
    @Volatile private var lastWindowPackage = ""

    override fun onServiceConnected() {
        super.onServiceConnected()
        // Publishing instance before the pending task starts means the service is already
        // reachable when that run begins.
        instance = this
        Logs.i("无障碍服务已连接")
        // 服务就绪前请求的运行：取出并清除，再启动
        val pending = Prefs.pendingRunTaskId
        if (pending.isNotEmpty()) {
            // The id is cleared before the lookup, so it is used once even when the task no longer
            // exists.
            Prefs.pendingRunTaskId = ""
            val task = TaskStore.get(pending)
            // A missing task is only logged; nothing runs.
            if (task == null) Logs.w("待运行任务不存在：$pending")
            else TaskRunner.get().start(task)
        }
    }

    override fun onUnbind(intent: Intent?): Boolean {
        // The identity check keeps an older instance that unbinds late from clearing the reference
        // to a newer one.
        if (instance === this) instance = null
        Logs.i("无障碍服务已断开")
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        // Same identity guard as in onUnbind.
        if (instance === this) instance = null
        super.onDestroy()
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        if (event.eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            // A null package name leaves the previous value in place.
            event.packageName?.let { lastWindowPackage = it.toString() }
        }
        // Window-state events are forwarded to the recorder too, after the package is noted.
        Recorder.onEvent(event)
    }

    override fun onInterrupt() {}

    fun tap(x: Int, y: Int, durationMs: Long = 50): Boolean {
        // A path with only a moveTo gives a press held in place for durationMs, 50 ms by default.
        val path = Path().apply { moveTo(x.toFloat(), y.toFloat()) }
        return dispatch(path, durationMs, "点击 ($x,$y)")
    }

    fun swipe(x1: Int, y1: Int, x2: Int, y2: Int, durationMs: Long): Boolean {
        // One straight stroke, so the swipe speed follows from its distance over durationMs.
        val path = Path().apply { moveTo(x1.toFloat(), y1.toFloat()); lineTo(x2.toFloat(), y2.toFloat()) }
        return dispatch(path, durationMs, "滑动 ($x1,$y1)→($x2,$y2)")
    }

    /**
     * 派发手势。在非主线程调用时等待完成回调，但最多等手势时长加 200ms 余量
     * （系统可能不回调，例如 Robolectric），超时视为已完成；被取消返回 false。
     */
    private fun dispatch(path: Path, durationMs: Long, what: String): Boolean {
        // A stroke must last at least 1 ms, so a duration of 0 is raised to 1.
        val gesture = try {
            GestureDescription.Builder()
                .addStroke(GestureDescription.StrokeDescription(path, 0, durationMs.coerceAtLeast(1)))
                .build()
        } catch (e: RuntimeException) {
            // The builder refuses a bad stroke with IllegalArgumentException, and one over the
            // maximum gesture duration with IllegalStateException.
            Logs.e("手势无效：$what", e); return false
        }
        val done = CountDownLatch(1)
        val cancelled = AtomicBoolean(false)
        // A null handler delivers the callback on the main thread; the latch and flag carry its
        // outcome back to this thread.
        val sent = dispatchGesture(gesture, object : GestureResultCallback() {
            override fun onCompleted(gestureDescription: GestureDescription?) { done.countDown() }
            override fun onCancelled(gestureDescription: GestureDescription?) {
                cancelled.set(true); done.countDown()
            }
        }, null)
        // When the system refuses the gesture, the method returns false at once without waiting.
        if (!sent) { Logs.w("手势派发失败：$what"); return false }
        // The callback runs on the main thread, so waiting there would block it. A main-thread
        // caller gets true unless a cancel was already seen. For example, a 300 ms swipe waits at
        // most 500 ms.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            done.await(durationMs.coerceAtLeast(1) + 200, TimeUnit.MILLISECONDS)
        }
        if (cancelled.get()) Logs.w("手势被取消：$what")
        return !cancelled.get()
    }

    /**
     * Returns the system's result for the global back action.
     */
    fun back(): Boolean = performGlobalAction(GLOBAL_ACTION_BACK)

    fun inputText(text: String): Boolean {
        // Tries the input-focus node first, and uses it only if it is editable. Otherwise it
        // searches the active window's tree. If both fail, the method returns false.
        val node = findFocus(AccessibilityNodeInfo.FOCUS_INPUT)?.takeIf { it.isEditable }
            ?: rootInActiveWindow?.let { findFocusedEditable(it) }
        if (node == null) { Logs.w("未找到获得焦点的输入框"); return false }
        val args = Bundle().apply {
            putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, text)
        }
        // ACTION_SET_TEXT replaces the field's whole content with text; it does not append.
        return node.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args)
    }

    /** 在节点树中找获得焦点的可编辑节点（findFocus 取不到时用） */
    private fun findFocusedEditable(n: AccessibilityNodeInfo): AccessibilityNodeInfo? {
        // Depth-first, parent before children; the first focused editable node wins and null
        // children are skipped.
        if (n.isEditable && n.isFocused) return n
        for (i in 0 until n.childCount) {
            val c = n.getChild(i) ?: continue
            findFocusedEditable(c)?.let { return it }
        }
        return null
    }

    /**
     * The root-window fallback is used only until a window-state event with a package has arrived;
     * the result is "" when neither source has one.
     */
    fun foregroundPackage(): String =
        lastWindowPackage.ifEmpty { rootInActiveWindow?.packageName?.toString() ?: "" }

    companion object {
        /**
         * Volatile so callers on other threads see connects and disconnects; only this class can
         * set it.
         */
        @Volatile var instance: AssistantAccessibilityService? = null
            private set

        /** 系统设置里是否已开启本服务 */
        fun isEnabled(context: Context): Boolean {
            // The setting is a colon-separated list of flattened component names, or null when
            // none are enabled.
            val enabled = Settings.Secure.getString(
                context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
            ) ?: return false
            val me = ComponentName(context, AssistantAccessibilityService::class.java)
            // Entries are compared as parsed ComponentNames, so short ".Class" forms also match;
            // an entry that cannot be parsed yields null and never matches.
            return enabled.split(':').any { ComponentName.unflattenFromString(it) == me }
        }
    }
}
