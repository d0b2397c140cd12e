package com.renbebex.assistant.record

import android.graphics.Bitmap
import android.graphics.Rect
import android.os.SystemClock
import android.view.MotionEvent
import android.view.accessibility.AccessibilityEvent
import com.renbebex.assistant.App
import com.renbebex.assistant.capture.ScreenCapture
import com.renbebex.assistant.store.TemplateStore
import com.renbebex.assistant.util.Logs
import com.renbebex.assistant.util.Prefs
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 录制器：收集用户点击/滑动，构建可编辑步骤。
 * 滑动由滚动事件累加，滚动停止 300ms 后由轮询任务结算整段手势。
 * 点击由 onEvent 内联处理：有较新的触摸采样时优先用采样坐标作为真实按压点，否则用节点 bounds 中心。
 * 后台持续截屏缓存，点击后回溯事件前 500ms 内的缓存帧生成模板。
 */
object Recorder {

    enum class StepType { CLICK, SWIPE }

    /**
     * One recorded action. x2/y2 and swipeMs are only set for SWIPE; the frame size, bounds,
     * eventTs and useTouch fields are only set for CLICK. templateId is mutable because a
     * background job fills it in after the step is added.
     */
    data class RecordStep(
        val type: StepType,
        val x: Int,
        val y: Int,
        val x2: Int,
        val y2: Int,
        val deltaMs: Long,
        val swipeMs: Long = 0,
        var templateId: String = "",
        val packageName: String = "",
        // 录制时的截帧尺寸（坐标越界时为 0）
        val frameW: Int = 0,
        val frameH: Int = 0,
        // 录制时点击目标的屏幕坐标边界
        val bL: Int = 0, val bT: Int = 0, val bR: Int = 0, val bB: Int = 0,
        val eventTs: Long = 0,
        // true=x,y 来自触摸采样；false=来自节点 bounds 中心
        val useTouch: Boolean = false,
    )

    private val steps = mutableListOf<RecordStep>()
    @Volatile var isRecording = false
        private set
    @Volatile
    var onStepAdded: (() -> Unit)? = null

    // 截屏缓存（由后台协程持续填充）
    private class CachedFrame(val bitmap: Bitmap, val ts: Long)
    /**
     * Oldest frame first. Guarded by synchronized(frameCache) because the IO coroutines and the
     * warm-up thread all write to it.
     */
    private val frameCache = ArrayDeque<CachedFrame>()
    private var cacheJob: Job? = null
    /**
     * SupervisorJob keeps a failing template job from cancelling the cache and settle loops that
     * share this scope.
     */
    private val cacheScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // 时间戳基准
    private var lastTime = 0L
    // 滑动聚合
    private var swipeActive = false
    private var swipeStartTs = 0L
    private var lastScrollTs = 0L
    private var swipeAccX = 0
    private var swipeAccY = 0
    // 滑动手势的容器屏幕边界（取首个非空值作为滑动起点），null 表示未取到
    private var swipeContainerBounds: Rect? = null
    // 滑动结算轮询任务（每 200ms 检查一次滚动是否已停，停了就结算）
    private var swipeSettleJob: Job? = null

    // 录制过程中的关键决策日志（停止录制时写入文件）
    private val audit = mutableListOf<String>()
    /**
     * -1 means no touch sample yet. Together with the > 0 checks, a touch at (0,0) is never used.
     */
    @Volatile var lastTouchX = -1
    @Volatile var lastTouchY = -1
    @Volatile var lastTouchTs = 0L

    fun start() {
        steps.clear()
        frameCache.clear()
        synchronized(audit) { audit.clear() }
        isRecording = true
        lastTime = SystemClock.uptimeMillis()
        auditLine("===== 开始录制 ==== 帧尺寸 ${ScreenCapture.width}x${ScreenCapture.height}")
        // 主动预热几帧，避免录制刚开始时缓存为空导致点击回溯截屏失败
        Thread {
            // Three frames 150 ms apart fill the cache quickly. This runs alongside the 120 ms
            // cache loop, not instead of it.
            repeat(3) {
                try {
                    try {
                        ScreenCapture.capture()?.let { pushCacheFrame(it) }
                    } catch (_: Throwable) {}
                    Thread.sleep(150)
                } catch (_: Throwable) {}
            }
        }.start()
        // 后台持续截屏缓存（每 120ms 一帧，点击时回溯前 500ms 找闪现帧）
        cacheJob = cacheScope.launch {
            while (isRecording) {
                try {
                    ScreenCapture.capture()?.let { pushCacheFrame(it) }
                } catch (_: Throwable) {}
                delay(120L)
            }
        }
        // 滑动结算轮询：每 200ms 检查一次滚动是否已静止
        swipeSettleJob = cacheScope.launch {
            while (isRecording) {
                delay(200)
                settleSwipeIfIdle()
            }
        }
    }

    /** 将帧推入缓存（用 RGB_565 减内存），只保留最近 6 帧。 */
    private fun pushCacheFrame(bmp: Bitmap) {
        // 复制到 565 节省内存（复制失败则保留原图）
        val copy = try { bmp.copy(Bitmap.Config.RGB_565, false) } catch (_: Throwable) { bmp }
        synchronized(frameCache) {
            frameCache.addLast(CachedFrame(copy, SystemClock.uptimeMillis()))
            // Six frames at about 120 ms each give roughly 720 ms of history, which covers the 500
            // ms lookback in captureTemplate.
            while (frameCache.size > 6) frameCache.removeFirst()
        }
    }

    fun stop(): List<RecordStep> {
        isRecording = false
        cacheJob?.cancel()
        swipeSettleJob?.cancel()
        // 停止时结算可能尚未结算的滑动（不等 300ms 静止）
        settleSwipeIfIdle(force = true)
        Logs.i("===== 停止录制，共 ${steps.size} 步 =====")
        // 把录制过程的关键决策日志写入应用私有目录，便于事后审计
        try {
            // The wall-clock suffix gives each stop its own file.
            val f = File(App.ctx().filesDir, "record_audit_${System.currentTimeMillis()}.log")
            f.writeText(synchronized(audit) { audit.joinToString("\n") })
        } catch (_: Throwable) {}
        return steps.toList()
    }

    fun hasSteps(): Boolean = steps.isNotEmpty()

    /** 取出并清空当前录制步骤。 */
    fun consumeSteps(): List<RecordStep> {
        val out = steps.toList()
        steps.clear()
        return out
    }

    /** 是否正在录制中。 */
    fun isRecordingNow(): Boolean = isRecording

    /** 记录一条录制日志（同时写入 logcat 与 audit 列表）。 */
    private fun auditLine(s: String) { synchronized(audit) { audit.add(s) }; Logs.i(s) }

    fun onEvent(event: AccessibilityEvent) {
        if (!isRecording) return
        // 不录制本应用自身的点击，避免污染脚本
        if (event.packageName == App.ctx().packageName) return
        try {
            when (event.eventType) {
            AccessibilityEvent.TYPE_VIEW_CLICKED,
            AccessibilityEvent.TYPE_VIEW_LONG_CLICKED -> {
                val now = SystemClock.uptimeMillis()
                // 结算可能未结算的前一次滑动
                settleSwipeIfIdle()
                // Delay since the previous step. It is clamped so it can never be negative.
                val deltaMs = (now - lastTime).coerceAtLeast(0)
                lastTime = now

                val node = event.source
                if (node == null) {
                    auditLine("点击事件 source=null，跳过 pkg=${event.packageName}")
                    return
                }
                val bounds = Rect()
                node.getBoundsInScreen(bounds)
                if (bounds.isEmpty) {
                    auditLine("点击事件 bounds=空，跳过 pkg=${event.packageName} class=${node.className}")
                    return
                }

                val boundsCx = bounds.centerX()
                val boundsCy = bounds.centerY()
                // 触摸采样在 1500ms 内才视为真实按压点，优先于 bounds 中心
                val touchAge = now - lastTouchTs
                // A sample counts only if it is 0 to 1500 ms old. A sample stamped after now is
                // rejected.
                val touchValid = (lastTouchX > 0 || lastTouchY > 0) && touchAge in 0..1500
                val cx = if (touchValid) lastTouchX else boundsCx
                val cy = if (touchValid) lastTouchY else boundsCy
                // 坐标相对当前全屏截帧尺寸是否有效
                val frameW = ScreenCapture.width
                val frameH = ScreenCapture.height
                if (touchValid) auditLine("点击坐标来源=触摸 ($cx,$cy) bounds=($boundsCx,$boundsCy) pkg=${event.packageName}")
                // Half-open ranges, so a width of 1080 accepts x from 0 to 1079.
                val touchBoundsValid = frameW > 0 && frameH > 0 && cx in 0..<frameW && cy in 0..<frameH
                if (!touchBoundsValid) {
                    auditLine("点击坐标越界 ($cx,$cy) vs 帧 ${frameW}x${frameH}，降级纯坐标节点 pkg=${event.packageName}")
                }
                // This check runs after the source is chosen, so it rejects (0,0) from either
                // touch or bounds.
                if (cx == 0 && cy == 0) {
                    auditLine("点击坐标 (0,0) 无效，跳过 pkg=${event.packageName} class=${node.className}")
                    return
                }

                val bW = bounds.right - bounds.left
                val bH = bounds.bottom - bounds.top
                // 无触摸采样且 bounds 超过屏宽/高 60%（整窗/大容器）时，容器中心坐标不精确，仅日志提示
                val badScreenCenter = !touchValid && frameW > 0 && frameH > 0 &&
                    (bW > frameW * 0.6 || bH > frameH * 0.6)
                if (badScreenCenter) auditLine("容器级bounds(${bW}x${bH})且无触摸坐标，坐标用容器中心（不精确，可编辑页修正）pkg=${event.packageName}")

                val clickStep = RecordStep(
                    type = StepType.CLICK,
                    x = cx,
                    y = cy,
                    x2 = 0, y2 = 0,
                    deltaMs = deltaMs,
                    packageName = event.packageName?.toString() ?: "",
                    frameW = if (touchBoundsValid) frameW else 0,
                    frameH = if (touchBoundsValid) frameH else 0,
                    bL = bounds.left, bT = bounds.top, bR = bounds.right, bB = bounds.bottom,
                    eventTs = now,
                    useTouch = touchValid
                )
                synchronized(steps) { steps.add(clickStep) }
                Logs.i("录制点击 (${cx},${cy}) pkg=${clickStep.packageName}")
                onStepAdded?.invoke()
                // 坐标落在帧内且开启智能截图时，后台基于缓存帧生成裁剪模板
                if (touchBoundsValid && Prefs.recordSmartCapture && ScreenCapture.hasPermission()) {
                    buildTemplateAsync(clickStep)
                }
            }

            // Under the lock that settleSwipeIfIdle holds, so the poll never sees half an update.
            AccessibilityEvent.TYPE_VIEW_SCROLLED -> synchronized(this) {
                val now = SystemClock.uptimeMillis()
                // The first scroll event of a gesture resets the accumulators and the container
                // bounds.
                if (!swipeActive) {
                    swipeActive = true
                    swipeStartTs = now
                    swipeAccX = 0
                    swipeAccY = 0
                    swipeContainerBounds = null
                }
                swipeAccX += event.scrollDeltaX
                swipeAccY += event.scrollDeltaY
                lastScrollTs = now
                // 取一次滚动容器边界作为滑动起点（首个非空 source 即可，锁定后不再覆盖）
                if (swipeContainerBounds == null) {
                    val sn = event.source
                    if (sn != null) {
                        val b = Rect()
                        sn.getBoundsInScreen(b)
                        if (!b.isEmpty) swipeContainerBounds = b
                    }
                }
                // 不在事件里结算——由 swipeSettleJob 每 200ms 轮询判断滚动是否已停，停了才结算
            }

            // 触摸交互开始：记录最近一次触摸坐标，供点击事件校准坐标
            AccessibilityEvent.TYPE_TOUCH_INTERACTION_START -> {
                val motion = event.parcelableData as? MotionEvent
                if (motion != null) {
                    val mx = motion.rawX.toInt()
                    val my = motion.rawY.toInt()
                    // Only touches away from the origin are stored, which matches the validity
                    // test in the click branch.
                    if (mx > 0 || my > 0) {
                        lastTouchX = mx
                        lastTouchY = my
                        lastTouchTs = SystemClock.uptimeMillis()
                    }
                }
            }
        }
        } catch (e: Throwable) {
            auditLine("录制事件处理异常: ${e.message}")
            Logs.e("录制事件处理失败", e)
        }
    }

    /**
     * 如果滚动已停超过 300ms（或 force），结算为一次 SWIPE 步骤。供点击事件、停止录制和结算轮询共用。
     * Synchronized with the scroll branch of onEvent, as the poll runs on an IO thread.
     */
    @Synchronized
    private fun settleSwipeIfIdle(force: Boolean = false) {
        if (!swipeActive) return
        val now = SystemClock.uptimeMillis()
        // With the 200 ms poll, a swipe is settled between 300 and 500 ms after its last scroll.
        if (!force && now - lastScrollTs < 300) return

        swipeActive = false
        // Totals of at most 20 px on both axes are treated as jitter and dropped.
        if (kotlin.math.abs(swipeAccX) <= 20 && kotlin.math.abs(swipeAccY) <= 20) {
            auditLine("滚动量过小(${swipeAccX},${swipeAccY})，忽略")
            return
        }

        // The delay is measured to the start of the swipe. lastTime then moves to the last scroll,
        // so the idle wait before settling counts toward the next step's delay.
        val deltaMs = (swipeStartTs - lastTime).coerceAtLeast(0)
        // 起点优先用滚动容器中心，取不到时用屏幕中心；结束点 = 起点 + 滚动量
        val dm = App.ctx().resources.displayMetrics
        // 用当前截帧分辨率作滑动坐标空间，取不到时用屏幕尺寸
        val swipeFrameW = if (ScreenCapture.width > 0) ScreenCapture.width else dm.widthPixels
        val swipeFrameH = if (ScreenCapture.height > 0) ScreenCapture.height else dm.heightPixels
        val cb = swipeContainerBounds
        val startX = if (cb != null) cb.centerX() else swipeFrameW / 2
        val startY = if (cb != null) cb.centerY() else swipeFrameH / 2
        // Clamped to the frame. For example, startY 1200 plus a scroll of 3000 on a 2400-high
        // frame gives 2399.
        val endX = (startX + swipeAccX).coerceIn(0, (swipeFrameW - 1).coerceAtLeast(0))
        val endY = (startY + swipeAccY).coerceIn(0, (swipeFrameH - 1).coerceAtLeast(0))
        // Duration runs from the first to the last scroll, kept between 50 and 10000 ms.
        val durationMs = (lastScrollTs - swipeStartTs).coerceIn(50, 10000)

        val step = RecordStep(
            StepType.SWIPE, startX, startY, endX, endY, deltaMs, durationMs
        )
        synchronized(steps) { steps.add(step) }
        lastTime = lastScrollTs
        auditLine("录制滑动 (${startX},${startY})->(${endX},${endY}) 滚动量(${swipeAccX},${swipeAccY}) 时长${durationMs}ms 延时${deltaMs}ms")
        Logs.i("录制滑动 (${startX},${startY})->(${endX},${endY}) ${durationMs}ms")
        onStepAdded?.invoke()
    }

    /** 异步基于缓存帧生成录制模板，失败/拒绝则保持坐标点击。 */
    private fun buildTemplateAsync(step: RecordStep) {
        cacheScope.launch {
            try {
                val path = captureTemplate(step.x, step.y, step.frameW, step.frameH, step.bL, step.bT, step.bR, step.bB, step.eventTs, step.useTouch)
                if (path.isNotEmpty()) {
                    // 回填 templateId 到最近一个同坐标的步骤
                    synchronized(steps) {
                        // Matches by coordinates, not by reference, and takes the last step with
                        // the same x,y.
                        val idx = steps.indexOfLast { it.x == step.x && it.y == step.y }
                        if (idx >= 0) steps[idx].templateId = path
                    }
                    auditLine("模板生成 ${step.x},${step.y} -> $path")
                } else {
                    auditLine("模板生成失败/被拒 ${step.x},${step.y}（纯色或取帧失败，保持坐标节点）")
                }
            } catch (e: Throwable) {
                auditLine("模板生成异常 ${step.x},${step.y}: ${e.message}")
            }
        }
    }

    /**
     * 从缓存帧裁剪点击点周围区域保存为模板。返回模板 id，失败/不可信返回 ""。
     * 帧宽高与录制时互换（旋转）或裁下来的图片细节不足（纯色）时放弃。
     *
     * @param eventTs 点击事件时间戳（0=取最近 500ms 内的缓存帧）。否则取 eventTs 之前 500ms 内最早的缓存帧；
     *   缓存中没有可用帧时稍等后重新截一帧。
     */
    private fun captureTemplate(
        cx: Int, cy: Int, frameW: Int, frameH: Int,
        bL: Int, bT: Int, bR: Int, bB: Int, eventTs: Long = 0L, useTouch: Boolean = false
    ): String {
        val now = SystemClock.uptimeMillis()
        val shot: Bitmap? = synchronized(frameCache) {
            val frame = if (eventTs > 0)
                // The deque is oldest first, so this picks the earliest frame within 500 ms before
                // the event. For example, with frames at 1000, 1120 and 1240 and an event at 1300,
                // it picks 1000.
                frameCache.firstOrNull { it.ts <= eventTs && eventTs - it.ts <= 500 }
            else
                frameCache.firstOrNull { now - it.ts in 0..500 }
            // A frame older than 1500 ms is discarded, and a fresh capture is taken instead.
            if (frame != null && now - frame.ts <= 1500) frame.bitmap else null
        }
        // 缓存没拿到（录制初期/截屏线程异常）→ 等待 300ms 后同步截一帧，抓不到就保持坐标点击
        val captured = shot ?: run {
            try { Thread.sleep(300) } catch (_: Throwable) {}
            ScreenCapture.captureFresh()
        } ?: return ""
        // 当前帧相对录制帧宽高互换视为旋转竞态，降级为坐标节点
        if (frameW > 0 && frameH > 0 && captured.width == frameH && captured.height == frameW && captured.width != frameW) {
            auditLine("旋转竞态：帧尺寸互换 ${frameW}x${frameH} -> ${captured.width}x${captured.height}，模板降级为坐标节点")
            return ""
        }
        // 录制帧与当前帧尺寸不同时按比例换算坐标与边界
        val scaleX = if (frameW > 0 && captured.width != frameW) captured.width.toFloat() / frameW else 1f
        val scaleY = if (frameH > 0 && captured.height != frameH) captured.height.toFloat() / frameH else 1f
        val sbL = (bL * scaleX).toInt()
        val sbT = (bT * scaleY).toInt(); val sbR = (bR * scaleX).toInt(); val sbB = (bB * scaleY).toInt()
        // 竖屏帧上下有黑边时只在中间内容区内裁剪
        val letterbox = detectLetterboxStrip(captured)
        val strip = letterbox ?: Rect(0, 0, captured.width, captured.height)
        val pxInStrip = (cx * scaleX).toInt()
        val pyInStrip = (cy * scaleY).toInt()
        // bounds 超过内容区宽/高 60% 视为大容器，不按 bounds 裁剪
        val boundsBigRegion = sbL in 0..<captured.width && sbT in 0..<captured.height &&
            sbR > sbL && sbB > sbT && (sbR - sbL > strip.width() * 0.6 || sbB - sbT > strip.height() * 0.6)
        // 仅非触摸坐标、非大容器且尺寸在 12..1200 的 bounds 才按 bounds 裁剪，否则按点击点居中裁剪
        val useBounds = !useTouch && !boundsBigRegion && sbL in 0..<captured.width && sbT in 0..<captured.height &&
            sbR > sbL && sbB > sbT && (sbR - sbL) in 12..1200 && (sbB - sbT) in 12..1200

        val maxS = 720
        val cropX: Int; val cropY: Int; val cropW: Int; val cropH: Int
        if (useBounds) {
            // Example: a control 200 px wide gets 16 px of padding on each side. The minimum is 6
            // px.
            val padX = ((sbR - sbL) * 0.08f).toInt().coerceAtLeast(6)  // 左右各留8%余量
            val padY = ((sbB - sbT) * 0.08f).toInt().coerceAtLeast(6)
            var x0 = (sbL - padX).coerceIn(strip.left, strip.right - 1)
            var y0 = (sbT - padY).coerceIn(strip.top, strip.bottom - 1)
            // 最小96px；贴近右/下边缘时以内容区边缘为准
            var rw = (sbR + padX - x0).coerceAtLeast(96).coerceAtMost(strip.right - x0)
            var rh = (sbB + padY - y0).coerceAtLeast(96).coerceAtMost(strip.bottom - y0)
            // Only applied when x0 has at least 120 px to its left.
            if (sbR - sbL > 400) {   // 宽控件向左多留 120px
                val extendLeft = 120
                if (x0 >= extendLeft) { x0 -= extendLeft; rw = (rw + extendLeft).coerceAtMost(strip.right - x0) }
            }
            // Trims to 720 px while keeping the press point inside the window.
            if (rw > maxS) { x0 = shiftToKeepPoint(x0, rw, maxS, pxInStrip); rw = maxS }
            if (rh > maxS) { y0 = shiftToKeepPoint(y0, rh, maxS, pyInStrip); rh = maxS }
            cropX = x0; cropY = y0; cropW = rw; cropH = rh
        } else {
            // 内容区为横向时按其宽高比裁剪，否则裁 360x360
            val aspect = if (letterbox != null && letterbox.height() > 0) letterbox.width().toFloat() / letterbox.height() else 1f
            // Example: a 1080-wide strip gives 712 (66%, clamped to 256 to 720). At aspect 1.78
            // the height is 400 (minimum 128).
            val cropW0 = if (aspect > 1f) minOf(maxS, maxOf(256, (strip.width() * 0.66f).toInt())) else 360
            val cropH0 = if (aspect > 1f) maxOf(128, (cropW0 / aspect).toInt()) else cropW0
            cropX = (pxInStrip - cropW0 / 2).coerceIn(strip.left, strip.right - cropW0)
            cropY = (pyInStrip - cropH0 / 2).coerceIn(strip.top, strip.bottom - cropH0)
            cropW = cropW0; cropH = cropH0
        }

        // Fails when the crop reaches past the bitmap, and returns "" in that case.
        val crop: Bitmap = try {
            Bitmap.createBitmap(captured, cropX, cropY, cropW, cropH)
        } catch (t: Throwable) { Logs.w("模板裁剪失败: ${t.message}"); return "" }

        if (!hasEnoughDetail(crop)) {
            Logs.w("模板信息不足（纯色/空白），降级为坐标点击")
            return ""
        }
        // 录制点相对裁图左上角的偏移
        val offX = (pxInStrip - cropX).coerceIn(0, crop.width - 1)
        val offY = (pyInStrip - cropY).coerceIn(0, crop.height - 1)
        return try {
            TemplateStore.saveRecorded(crop, offX, offY)
        } catch (t: Throwable) {
            Logs.w("模板保存失败: ${t.message}"); ""
        }
    }

    /** 竖屏帧上下存在黑边时返回中间内容区 Rect，否则返回 null。 */
    private fun detectLetterboxStrip(bmp: Bitmap): Rect? {
        val w = bmp.width; val h = bmp.height
        if (h <= w) return null // 仅竖屏帧检测上下黑边
        fun rowIsBar(y: Int): Boolean {
            var mn = 255; var mx = 0
            for (i in 0 until 16) {
                // Samples 16 columns at the centres of 32 equal slices, which is w/32, 3w/32, and
                // so on.
                val p = bmp.getPixel((i * 2 + 1) * w / 32, y)
                // Rec. 601 luma weights summing to 1000, giving a value from 0 to 255.
                val lum = (((p shr 16) and 0xff) * 299 + ((p shr 8) and 0xff) * 587 + (p and 0xff) * 114) / 1000
                if (lum < mn) mn = lum; if (lum > mx) mx = lum
            }
            return mx - mn <= 4 && mx <= 16 // 亮度差<=4且亮度<=16 = 纯黑
        }
        var top = 0; var bottom = h - 1
        // Bars are searched only in the top 35% and bottom 65% of the frame.
        while (top < h * 0.35 && rowIsBar(top)) top++
        while (bottom > h * 0.65 && rowIsBar(bottom)) bottom--
        return if (top < 8 || bottom > h - 8 || bottom - top < h * 0.5) null else Rect(0, top, w, bottom + 1)
    }

    /** [start,start+len) 里保证包住 p 的窗首(长cap)。 */
    private fun shiftToKeepPoint(start: Int, len: Int, cap: Int, p: Int): Int =
        (p - cap / 2).coerceIn(start, start + len - cap)

    /** 模板区域需有最小信息量（8x8 网格亮度方差 > 25 且均值在 10..245），排除纯色/黑屏/白屏。 */
    private fun hasEnoughDetail(bmp: Bitmap): Boolean {
        var sum = 0.0
        var sumSq = 0.0
        var n = 0
        for (i in 0..7) for (j in 0..7) {
            // Samples the centre of each cell in an 8x8 grid.
            val px = bmp.getPixel(
                (bmp.width * (i * 2 + 1) / 16),
                (bmp.height * (j * 2 + 1) / 16)
            )
            val lum = (((px shr 16) and 0xff) * 299 + ((px shr 8) and 0xff) * 587 + (px and 0xff) * 114) / 1000
            sum += lum; sumSq += lum * lum; n++
        }
        val mean = sum / n
        // This is E[x²] minus mean². A variance over 25 means a standard deviation of more than 5
        // luma levels.
        val variance = sumSq / n - mean * mean
        return variance > 25.0 && mean in 10.0..245.0
    }
}
