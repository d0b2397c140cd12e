/*
 * Holds at most one system screen projection for the process and turns its frames into bitmaps. A
 * permission request is built by buildCaptureIntent or requestPermission, and its result goes
 * through onActivityResult to CaptureService, which calls setupFromService once it is in the
 * foreground. setup then creates a capture thread, an RGBA ImageReader sized to the real display
 * metrics, and a mirroring virtual display that feeds it. capture and captureFresh read the
 * reader's newest image and keep the result in lastFrame, while a display listener calls
 * rebuildDisplay when the screen size changes. release tears all of this down, and it also runs
 * when the system stops the projection; the requesting flag and its start time keep a second
 * permission dialog from being launched while one is pending.
 */
package com.renbebex.assistant.capture

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.os.HandlerThread
import android.util.DisplayMetrics
import android.view.WindowManager
import com.renbebex.assistant.util.Logs

/**
 * 截屏管理：MediaProjection + ImageReader + VirtualDisplay。
 *
 * - 授权结果交给 [CaptureService.startWithResult]，由服务回调 [setupFromService] 持有投影。
 * - 系统停止投影时清理状态并停止 [CaptureService]。
 */
object ScreenCapture {
    /**
     * Request code that requestPermission launches with, so the hosting Activity can recognise the
     * result before forwarding it to onActivityResult.
     */
    const val REQ_CAPTURE = 1001

    /**
     * Frame size in pixels; set by setup and rebuildDisplay, and overwritten by grabOnce when a
     * frame arrives at another size, so it can change between calls.
     */
    @Volatile var width: Int = 0
    @Volatile var height: Int = 0

    private var appContext: Context? = null
    private var mediaProjection: MediaProjection? = null
    private var virtualDisplay: VirtualDisplay? = null
    private var imageReader: ImageReader? = null
    private var handlerThread: HandlerThread? = null
    private var densityDpi = 0
    private var displayListener: DisplayManager.DisplayListener? = null

    /**
     * Last good bitmap: capture returns it when no new frame is available, and captureFresh
     * compares against it; release and rebuildDisplay clear it so a frame of the old size is not
     * reused.
     */
    @Volatile private var lastFrame: Bitmap? = null
    /**
     * Wall-clock millis at which the pending request began; only read for the 15-second timeout in
     * buildCaptureIntent.
     */
    @Volatile private var requestStartTime = 0L   // 0=未发起
    @Volatile private var requesting = false
    @Volatile var lastError: String? = null
    @Volatile var lastCaptureInfo: String = ""
    /**
     * Throttles the no-frame warning in capture to at most one log line per 30 seconds.
     */
    private var lastNoFrameLogTs = 0L

    /** 授权状态变化回调（UI 用它更新状态芯片） */
    @Volatile var onPermissionChanged: ((Boolean) -> Unit)? = null

    /**
     * True only while setup has stored a projection; release sets it back to false, so a grant
     * that failed setup does not count.
     */
    fun hasPermission(): Boolean = mediaProjection != null

    /**
     * 构造系统截屏授权 Intent 并缓存上下文，由调用方 launch；
     * 已有投影或已有进行中的请求时返回 null。
     * 授权结果由 [onActivityResult] 消费。
     */
    fun buildCaptureIntent(activity: Activity): Intent? {
        appContext = activity.applicationContext
        // Example: a request started at t and called again at t+5000 returns null, while at
        // t+16000 the flags are reset and a new intent is built.
        if (requesting) {
            // 若请求超过 15 秒仍未返回结果，判定为被系统中断，自动复位
            if (System.currentTimeMillis() - requestStartTime > 15_000) {
                requesting = false
                requestStartTime = 0L
                lastError = "上次授权请求超时未返回，已自动复位，请重试"
                Logs.w("授权请求超时，自动复位")
            } else {
                return null
            }
        }
        // An existing projection returns null before requesting is set, so no flag needs undoing
        // on this path.
        if (hasPermission()) return null
        // Marked pending before the intent is built; it is cleared by onActivityResult,
        // onActivityRecreated, the timeout above, or the failure branches.
        requesting = true
        requestStartTime = System.currentTimeMillis()
        return try {
            val mpm = activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
            val intent = mpm.createScreenCaptureIntent()
            lastError = null
            intent
        } catch (t: Throwable) {
            Logs.e("发起截屏授权失败", t)
            lastError = "发起授权失败: ${t.message}"
            requesting = false
            requestStartTime = 0L
            null
        }
    }

    fun requestPermission(activity: Activity): Boolean {
        // Null here covers a pending request, an existing projection and a failed intent build,
        // and all of them map to false.
        val intent = buildCaptureIntent(activity) ?: return false
        return try {
            activity.startActivityForResult(intent, REQ_CAPTURE)
            true
        } catch (t: Throwable) {
            Logs.e("发起截屏授权失败", t)
            lastError = "发起授权失败: ${t.message}"
            requesting = false
            requestStartTime = 0L
            false
        }
    }

    /** 授权 Activity 被系统销毁重建时复位 requesting，避免 buildCaptureIntent 一直返回 null */
    fun onActivityRecreated() {
        if (requesting) {
            requesting = false
            requestStartTime = 0L
            lastError = "授权请求被系统中断（弹窗期间应用被回收），请重新点击授权"
            Logs.w("授权请求被中断：Activity 重建，已复位")
        }
    }

    /**
     * 截屏授权结果处理：交给 [CaptureService] 在服务内消费。
     * Activity 只负责发起与转发。
     */
    fun onActivityResult(activity: Activity, resultCode: Int, data: Intent?) {
        // The pending flag is cleared first, whatever the result, so the next request is never
        // blocked by this one.
        requesting = false
        requestStartTime = 0L
        appContext = activity.applicationContext
        // Records whether a working projection already existed; the failure branches below release
        // only when none did, so a failed re-grant does not drop a usable capture.
        val hadProjection = hasPermission()
        Logs.i("截屏授权回调 resultCode=$resultCode hadProjection=$hadProjection data=${data != null}")
        try {
            if (resultCode == Activity.RESULT_OK && data != null) {
                try {
                    // No projection is created here; the service calls setupFromService after it
                    // has entered the foreground.
                    CaptureService.startWithResult(activity, resultCode, data)
                } catch (t: Throwable) {
                    Logs.e("启动投影载体服务失败", t)
                    lastError = "授权异常: ${t.message}"
                    if (!hadProjection) release()
                }
            } else {
                lastError = "授权被取消（未点「立即开始」或弹窗超时）"
                Logs.w("截屏授权被取消 resultCode=$resultCode")
                // 取消 ≠ 损坏；绝不拆除已有可用投影。
            }
        } catch (t: Throwable) {
            lastError = "授权异常: ${t.message}"
            Logs.e("截屏授权异常（resultCode=$resultCode）", t)
            // Unlike the inner catch, this path also stops the service, because no projection is
            // left for it to carry.
            if (!hadProjection) {
                release()
                stopCaptureService()
            }
        }
    }

    /**
     * [CaptureService] 在前台启动完成后回调：在服务内持有 MediaProjection。
     */
    fun setupFromService(context: Context, resultCode: Int, data: Intent?): Boolean {
        appContext = context.applicationContext
        val hadProjection = hasPermission()
        return try {
            val mpm = context.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
            // The two non-null assertions turn a missing intent or a refused token into an
            // exception, which the catch below handles.
            val mp = mpm.getMediaProjection(resultCode, data!!)!!
            // setup releases any previous projection first, so a success here replaces the old
            // one.
            if (setup(mp, context)) {
                lastError = null
                lastCaptureInfo = "授权成功 ${width}x$height"
                Logs.i("截屏授权成功 ${width}x$height")
                onPermissionChanged?.invoke(true)
                true
            } else {
                lastError = "授权初始化失败（尺寸异常或系统拒绝）"
                Logs.e("截屏授权初始化失败（尺寸异常或系统拒绝）")
                onPermissionChanged?.invoke(false)
                false
            }
        } catch (t: Throwable) {
            lastError = "授权异常: ${t.message}"
            Logs.e("截屏授权异常（服务内获取投影）", t)
            if (!hadProjection) release()   // 仅原本无投影时才清理
            onPermissionChanged?.invoke(false)
            false
        }
    }

    /**
     * Reports a service that could not enter the foreground; the projection fields are left
     * untouched and the UI is told false.
     */
    fun setForegroundServiceFailed() {
        lastError = "投影服务启动失败（系统限制），请重试或重启手机后再次授权"
        Logs.e("投影服务进入前台失败")
        onPermissionChanged?.invoke(false)
    }

    /**
     * Returns false on an invalid display size, without stopping the service, or on any exception,
     * in which case it also releases and stops the service.
     */
    private fun setup(mp: MediaProjection, context: Context): Boolean {
        try {
            // Clears any earlier reader, display, projection, thread and listener, so setup can be
            // called again on re-grant.
            release()
            val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val dm = DisplayMetrics()
            @Suppress("DEPRECATION")
            wm.defaultDisplay.getRealMetrics(dm)
            width = dm.widthPixels
            height = dm.heightPixels
            densityDpi = dm.densityDpi
            if (width <= 0 || height <= 0) {
                Logs.e("屏幕尺寸异常: ${width}x$height")
                return false
            }
            handlerThread = HandlerThread("capture").also { it.start() }
            // The reader holds at most two images; every acquired image is closed in a finally
            // block so a slot is always freed for the next frame.
            imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2)
            // Stored before the virtual display is created, so a later exception lets release in
            // the catch stop it.
            mediaProjection = mp
            // 注册 Callback：系统停止投影时清理状态并停止 CaptureService
            try {
                mp.registerCallback(object : MediaProjection.Callback() {
                    override fun onStop() {
                        Logs.w("系统停止投影，需重新授权")
                        release()
                        stopCaptureService()
                    }
                }, Handler(handlerThread!!.looper))
            } catch (t: Throwable) { /* 注册失败不影响已有投影使用 */ }
            // AUTO_MIRROR copies the default display into the reader's surface, and display
            // callbacks run on the capture thread.
            virtualDisplay = mp.createVirtualDisplay(
                "renbebex-capture", width, height, densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                imageReader!!.surface, null, Handler(handlerThread!!.looper)
            )
        } catch (t: Throwable) {
            Logs.e("截屏初始化失败", t)
            release()
            stopCaptureService()
            return false
        }
        // 注册 DisplayListener，仅真正尺寸变化时才重建
        try {
            // Registered outside the main try: a failure here does not fail setup, but size
            // changes will then not trigger a rebuild.
            val dm = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
            displayListener?.let { dm.unregisterDisplayListener(it) }
            val listener = object : DisplayManager.DisplayListener {
                override fun onDisplayAdded(displayId: Int) {}
                override fun onDisplayRemoved(displayId: Int) {}
                override fun onDisplayChanged(displayId: Int) {
                    // 仅当尺寸真正变化时才重建
                    try {
                        val m = DisplayMetrics()
                        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                        @Suppress("DEPRECATION")
                        wm.defaultDisplay.getRealMetrics(m)
                        // Example: rotation from 1080x2400 to 2400x1080 triggers a rebuild, while
                        // a change that keeps the size, or a reading of width 0, does not.
                        if (m.widthPixels > 0 && (m.widthPixels != width || m.heightPixels != height)) {
                            Logs.w("屏幕尺寸变化 ${width}x$height -> ${m.widthPixels}x${m.heightPixels}，重建截屏")
                            rebuildDisplay()
                        }
                    } catch (_: Throwable) {}
                }
            }
            dm.registerDisplayListener(listener, null)
            displayListener = listener
        } catch (_: Throwable) {}
        return true
    }

    /** 截图：返回位图；失败返回最后一帧（静屏降级但不视为错误） */
    @Synchronized
    fun capture(): Bitmap? {
        // With no reader (never set up, released, or a rebuild that stopped early) this returns
        // null without touching lastError.
        val ir = imageReader ?: return null
        var image: android.media.Image? = null
        var bmp: Bitmap? = null
        try {
            image = ir.acquireLatestImage()
            if (image == null) {
                // 帧未到（页面静止时系统不推新帧，非错误）→ 降级返回缓存帧；降频诊断仅入日志。
                try { Thread.sleep(150) } catch (_: Throwable) {}
                image = ir.acquireLatestImage()
                if (image == null) {
                    val now = System.currentTimeMillis()
                    if (now - lastNoFrameLogTs > 30_000) {
                        lastNoFrameLogTs = now
                        Logs.w("截图取帧失败，使用缓存帧（静屏降级，非错误）")
                    }
                    // lastError is set even though a bitmap is returned, so callers can tell a
                    // cached frame from a fresh one.
                    lastError = "取帧失败，画面可能非当前（已用缓存帧）"
                    return lastFrame
                }
            }
            val plane = image!!.planes[0]
            val buffer = plane.buffer
            val pixelStride = plane.pixelStride
            val rowStride = plane.rowStride
            // Example: width 1080, pixelStride 4, rowStride 4352 gives 32 padding bytes, so the
            // bitmap is built 1088 wide and then cropped back to 1080.
            val rowPadding = rowStride - pixelStride * width
            var b = Bitmap.createBitmap(
                width + rowPadding / pixelStride, height, Bitmap.Config.ARGB_8888
            )
            // The widened bitmap makes its byte layout match the padded rows of the buffer, so the
            // copy fills it exactly.
            b.copyPixelsFromBuffer(buffer)
            if (rowPadding != 0) {
                b = Bitmap.createBitmap(b, 0, 0, width, height)
            }
            bmp = b
            lastFrame = bmp
            lastCaptureInfo = "截图成功 ${width}x$height"
            lastError = null
        } catch (t: Throwable) {
            Logs.e("截图失败", t)
            lastError = "截图失败: ${t.message}"
            // On any exception the cached frame is returned, which can itself be null.
            return lastFrame
        } finally {
            try { image?.close() } catch (_: Throwable) {}
        }
        return bmp
    }

    /**
     * 「新鲜帧 + 质量校验」截图：
     * 全黑/全白/单色帧视为异常帧（重试），与上一帧差异过大视为动态画面，稍等重抓一帧。
     * capture() 仍为原行为（返回缓存帧的降级通路）。
     */
    @Synchronized
    fun captureFresh(): Bitmap? {
        // Unlike capture, this never returns a cached frame when the first grab fails.
        val ir = imageReader
        if (ir == null) {
            lastError = "截屏未就绪，请重新授权"
            return null
        }
        val grabbed = grabOnce(ir)
        if (grabbed == null) {
            lastError = "未取到新帧，请重试"
            Logs.w("captureFresh 未取到新帧")
            return null
        }
        var got: Bitmap = grabbed
        // 最多两次异常帧（全黑/全白/单色）重试
        repeat(2) {
            if (frameQuality(got).blank) {
                Logs.w("captureFresh 检测到异常帧(亮度=${frameQuality(got).avgBrightness} 方差=${frameQuality(got).variance})，重试")
                try { Thread.sleep(150) } catch (_: Throwable) {}
                got = grabOnce(ir) ?: got
            }
        }
        // 仅当上一帧已存在且差异明显时才等待后重抓一次
        val prev = lastFrame
        // Only one wait and regrab is done, and the new frame is accepted without another
        // stability check.
        if (prev != null && !frameStable(got, prev)) {
            Logs.w("captureFresh 检测到动态画面，等待后重抓")
            try { Thread.sleep(200) } catch (_: Throwable) {}
            got = grabOnce(ir) ?: got
        }
        // Stored as the baseline for the next stability comparison and for capture's fallback.
        lastFrame = got
        lastCaptureInfo = "截图成功 ${width}x$height"
        lastError = null
        return got
    }

    /**
     * 单次抓帧（供 captureFresh 使用）。
     * 与 capture() 区别：失败返回 null，不读 lastFrame 降级。
     */
    private fun grabOnce(ir: ImageReader): Bitmap? {
        var image: android.media.Image? = null
        var bmp: Bitmap? = null
        try {
            image = ir.acquireLatestImage()
            if (image == null) {
                try { Thread.sleep(150) } catch (_: Throwable) {}
                image = ir.acquireLatestImage()
                if (image == null) return null
            }
            // 用真实帧尺寸构造 Bitmap
            val iw = image!!.width; val ih = image!!.height
            // 帧尺寸变化（切横竖屏/窗口调整）→ 自适应当前帧尺寸，防越界崩溃
            if (iw != width || ih != height) {
                Logs.w("帧尺寸漂移 ${width}x$height -> ${iw}x$ih，已按实际帧尺寸自适应")
                // Updating the shared fields here also changes the size that capture uses for its
                // next frame.
                width = iw; height = ih
            }
            val plane = image!!.planes[0]
            val buffer = plane.buffer
            val pixelStride = plane.pixelStride
            val rowStride = plane.rowStride
            // Padding is computed from the frame's own width, not the field, so a size change
            // cannot misalign the copy.
            val rowPadding = rowStride - pixelStride * iw
            var b = Bitmap.createBitmap(iw + rowPadding / pixelStride, ih, Bitmap.Config.ARGB_8888)
            b.copyPixelsFromBuffer(buffer)
            bmp = if (rowPadding != 0) Bitmap.createBitmap(b, 0, 0, iw, ih) else b
        } catch (t: Throwable) {
            Logs.e("抓帧失败", t)
            bmp = null
        } finally {
            try { image?.close() } catch (_: Throwable) {}
        }
        return bmp
    }

    /**
     * 对外：判断一帧是否为空白帧（全黑、全白或单色）。
     * 返回 null 表示正常；非 null 为诊断描述。
     */
    fun describeFrameQuality(bmp: Bitmap): String? {
        // Uses the same blank rule as captureFresh, so a frame it flags is one captureFresh would
        // have retried.
        val q = frameQuality(bmp)
        return if (q.blank) "检测到空白帧（全黑/全白），当前界面可能受系统防截屏保护，换个界面再试"
        else null
    }

    /** 帧质量指纹：平均亮度 / 亮度方差 / 是否异常帧（全黑、全白或单色）。 */
    private data class FrameQuality(val avgBrightness: Double, val variance: Double, val blank: Boolean)

    /** 算帧质量指纹；blank=true 表示该帧为全黑/全白/单色。
     *  8x8 网格采样同时得到亮度均值与方差。 */
    private fun frameQuality(bmp: Bitmap): FrameQuality {
        var sum = 0.0; var sumSq = 0.0; var n = 0
        var minL = 255; var maxL = 0
        for (i in 0 until 8) for (j in 0 until 8) {
            // Samples the centre of each cell in an 8x8 grid, 64 points in all; for width 1080,
            // i=0 gives x=67 and i=7 gives x=1012.
            val x = bmp.width * (i * 2 + 1) / 16; val y = bmp.height * (j * 2 + 1) / 16
            val c = bmp.getPixel(x, y)
            // Integer luma in the range 0 to 255 with weights 0.299, 0.587 and 0.114; pure red
            // (255,0,0) gives 76.
            val l = (299 * ((c shr 16) and 0xFF) + 587 * ((c shr 8) and 0xFF) + 114 * (c and 0xFF)) / 1000
            sum += l; sumSq += l * l; n++
            if (l < minL) minL = l
            if (l > maxL) maxL = l
        }
        val avg = sum / n
        /**
         * Variance is the mean of squares minus the squared mean; it is only logged and does not
         * decide blank.
         */
        val variance = sumSq / n - avg * avg
        // 判异：全黑/全白(均值<=8 / >=247)，或采样点最大最小亮度差<=4（单色纯色帧）
        val blank = avg <= 8.0 || avg >= 247.0 || (maxL - minL) <= 4
        return FrameQuality(avg, variance, blank)
    }

    /** 判定整帧是否稳定（非动态画面）：8x8 采样平均亮度差 < 12。 */
    private fun frameStable(a: Bitmap, b: Bitmap): Boolean {
        var diff = 0.0; var n = 0
        for (i in 0 until 8) for (j in 0 until 8) {
            // Sample points come from a's dimensions and are read from both bitmaps.
            val x = a.width * (i * 2 + 1) / 16; val y = a.height * (j * 2 + 1) / 16
            val ca = a.getPixel(x, y); val cb = b.getPixel(x, y)
            val la = (299 * ((ca shr 16) and 0xFF) + 587 * ((ca shr 8) and 0xFF) + 114 * (ca and 0xFF)) / 1000
            val lb = (299 * ((cb shr 16) and 0xFF) + 587 * ((cb shr 8) and 0xFF) + 114 * (cb and 0xFF)) / 1000
            diff += Math.abs(la - lb); n++
        }
        // Mean absolute luma difference over 64 points; if 16 points differ by 48 and the rest by
        // 0, the mean is exactly 12, so the frame is not stable.
        return (diff / n) < 12.0
    }

    /** 尺寸变化时重建截屏（保留 mediaProjection，无需重授权）。 */
    internal fun rebuildDisplay() {
        // Without a projection there is nothing to rebuild onto, so size changes are ignored.
        val mp = mediaProjection ?: return
        // Takes the same lock as capture, captureFresh and release, so no frame is read while the
        // reader is being swapped.
        synchronized(this) {
            try {
                // The virtual display is kept: from Android 14 a projection makes only one, and a
                // second createVirtualDisplay throws.
                try { imageReader?.close() } catch (_: Throwable) {}
                imageReader = null; lastFrame = null
                val dm = DisplayMetrics()
                @Suppress("DEPRECATION")
                (appContext?.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getRealMetrics(dm)
                width = dm.widthPixels; height = dm.heightPixels; densityDpi = dm.densityDpi
                // Returning here leaves imageReader null, so capture returns null until a later
                // rebuild succeeds.
                if (width <= 0 || height <= 0) return
                imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2)
                val vd = virtualDisplay
                if (vd != null) {
                    // The existing display is resized and redirected to the new reader's surface.
                    vd.resize(width, height, densityDpi); vd.surface = imageReader!!.surface
                } else virtualDisplay = mp.createVirtualDisplay(
                    "renbebex-capture", width, height, densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    imageReader!!.surface, null, Handler(handlerThread!!.looper)
                )
                Logs.i("截屏已按新尺寸重建 ${width}x$height")
            } catch (t: Throwable) {
                Logs.e("截屏重建失败", t)
            }
        }
    }

    @Synchronized
    fun release() {
        // The listener is removed first so a display change during teardown does not start a
        // rebuild.
        try {
            // 先反注册 DisplayListener
            displayListener?.let { listener ->
                try {
                    val dm = appContext?.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager
                    dm?.unregisterDisplayListener(listener)
                } catch (_: Throwable) {}
            }
            displayListener = null
            virtualDisplay?.release()
            imageReader?.close()
            mediaProjection?.stop()
        } catch (_: Throwable) {}
        // Fields are nulled outside the try, so state is cleared even if one of the release steps
        // above threw.
        virtualDisplay = null
        imageReader = null
        mediaProjection = null
        lastFrame = null
        // quitSafely lets messages already queued on the capture thread finish before its looper
        // stops.
        handlerThread?.quitSafely()
        handlerThread = null
    }

    /** 仅停止前台服务，不碰 MediaProjection 状态 */
    internal fun stopCaptureService() { appContext?.let { CaptureService.stop(it) } }
}
