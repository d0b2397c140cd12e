/*
 * Robolectric tests for the screen capture path, from granting permission on the start screen to
 * uses of captured frames. The show helper sets or clears the "renbebex.screen" system property to
 * a PNG path, and later captures carry that picture, as assertPicture checks. grant accepts the
 * capture request in MainActivity and hands the started service intent to CaptureService, which
 * must happen before any capture succeeds. Tests check frame retries, rotation, cropping,
 * recording and template matching. tearDown resets the start screen and clears the property so no
 * picture carries over to the next test.
 */
package com.renbebex.assistant.capture

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.Rect
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.renbebex.assistant.MainActivity
import com.renbebex.assistant.R
import com.renbebex.assistant.TemplateCropActivity
import com.renbebex.assistant.engine.TaskRunner
import com.renbebex.assistant.floatui.recordClick
import com.renbebex.assistant.resetStartScreen
import com.renbebex.assistant.model.ConditionType
import com.renbebex.assistant.model.Node
import com.renbebex.assistant.model.NodeType
import com.renbebex.assistant.model.Task
import com.renbebex.assistant.record.Recorder
import com.renbebex.assistant.service.AssistantAccessibilityService
import com.renbebex.assistant.store.TemplateStore
import com.renbebex.assistant.util.Prefs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.time.Duration
import kotlin.random.Random

/** 一张左右两色的图（PNG），用作屏幕画面或相册图片 */
internal fun picture(name: String, left: Int, right: Int): File {
    // The picture is 200×300. Columns 0–99 get the left color and 100–199 the right color, so x =
    // 50 is left and x = 150 is right.
    val b = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888)
    b.eraseColor(right)
    for (x in 0 until 100) for (y in 0 until 300) b.setPixel(x, y, left)
    val f = File(RuntimeEnvironment.getApplication().cacheDir, "$name.png")
    // PNG is lossless, so the quality argument has no effect and the colors read back exactly.
    f.outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return f
}

/** 在框选页左半边拖出一块并保存 */
internal fun cropLeftAndSave(a: TemplateCropActivity) {
    val v = a.findViewById<View>(R.id.cropView)!!
    fun touch(action: Int, fx: Float, fy: Float) =
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, v.width * fx, v.height * fy, 0))
    touch(MotionEvent.ACTION_DOWN, .1f, .3f)
    touch(MotionEvent.ACTION_MOVE, .4f, .6f)
    touch(MotionEvent.ACTION_UP, .4f, .6f)
    a.findViewById<View>(R.id.btnSaveTemplate)!!.performClick()
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScreenCaptureTest {

    @After
    fun tearDown() {
        resetStartScreen()
        System.clearProperty("renbebex.screen")
    }

    private fun show(f: File?) {
        // A null file removes the property, which leaves no picture to capture.
        // captureFreshBranches uses this to get a blank frame.
        if (f == null) System.clearProperty("renbebex.screen") else System.setProperty("renbebex.screen", f.path)
    }

    /** 主界面点「截屏授权」，用户允许，结果交给 CaptureService */
    private fun grant(): MainActivity {
        Prefs.privacyAccepted = true
        // Both preferences are set before the activity is built so MainActivity sees them when it
        // is created.
        Prefs.floatEnabled = false
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        a.findViewById<View>(R.id.btnCapture)!!.performClick()
        val sa = shadowOf(a)
        // Answers the screen capture request with RESULT_OK, as if the user had allowed it.
        sa.receiveResult(sa.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent())
        val svc = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        // Robolectric records started services without running them, so the test builds
        // CaptureService from the recorded intent and delivers the start command itself.
        Robolectric.buildService(CaptureService::class.java, svc).create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle()
        return a
    }

    private fun assertPicture(b: Bitmap?, left: Int, right: Int) {
        assertNotNull(b)
        // Frames must match ScreenCapture's current size. The check points are the centers of the
        // left and right halves, at one quarter and three quarters of the width.
        assertEquals(ScreenCapture.width, b!!.width)
        assertEquals(ScreenCapture.height, b.height)
        assertEquals(left, b.getPixel(b.width / 4, b.height / 2))
        assertEquals(right, b.getPixel(b.width * 3 / 4, b.height / 2))
    }

    private fun logged(text: String) = ShadowLog.getLogsForTag("RenbeBex").any { it.msg.contains(text) }

    /** 10 px 随机色块拼成的画面 */
    private fun blocks(): File {
        // The fixed seed gives the same grid of colored blocks on every run, so any cut-out region
        // has a distinctive pattern to match.
        val rnd = Random(7)
        val b = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888)
        // The grid is 20×30 blocks of 10 px each, matching the 200×300 bitmap.
        for (x in 0 until 200 step 10) for (y in 0 until 300 step 10) {
            val c = Color.rgb(rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256))
            for (i in x until x + 10) for (j in y until y + 10) b.setPixel(i, j, c)
        }
        val f = File(RuntimeEnvironment.getApplication().cacheDir, "screen.png")
        f.outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return f
    }

    @Test
    fun grantFromStartScreen() {
        val a = grant()
        assertTrue(ScreenCapture.hasPermission())
        assertEquals(a.getString(R.string.permission_capture_on), a.findViewById<TextView>(R.id.permCaptureText)!!.text.toString())
        assertEquals(View.GONE, a.findViewById<View>(R.id.permCaptureError)!!.visibility)
    }

    @Test
    fun capturedFrameHoldsThePicture() {
        show(picture("a", Color.BLUE, Color.RED))
        grant()
        assertPicture(ScreenCapture.capture(), Color.BLUE, Color.RED)
        assertPicture(ScreenCapture.captureFresh(), Color.BLUE, Color.RED)
    }

    @Test
    fun captureFreshBranches() {
        assertNull(ScreenCapture.captureFresh())
        // Before the grant there is no projection, so the capture returns null and lastError
        // explains why.
        assertEquals("截屏未就绪，请重新授权", ScreenCapture.lastError)
        grant()
        // 无画面：黑屏，重试后仍返回，并可被识别为空白帧
        val blank = ScreenCapture.captureFresh()!!
        assertTrue(logged("检测到异常帧"))
        assertNotNull(ScreenCapture.describeFrameQuality(blank))
        // 画面变化：重抓后返回新画面
        show(picture("a", Color.BLUE, Color.RED))
        ScreenCapture.captureFresh()
        show(picture("b", Color.RED, Color.BLUE))
        // Switching pictures between captures counts as a changing screen. The newer picture is
        // returned, the change is logged and lastError is cleared.
        assertPicture(ScreenCapture.captureFresh(), Color.RED, Color.BLUE)
        assertTrue(logged("检测到动态画面"))
        assertNull(ScreenCapture.lastError)
    }

    /** 转屏后同一投影按新尺寸继续出画面 */
    @Test
    fun rotationKeepsCapturing() {
        show(picture("a", Color.BLUE, Color.RED))
        grant()
        // Switching to landscape must keep the same permission and make frames wider than tall.
        RuntimeEnvironment.setQualifiers("+land")
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ScreenCapture.width > ScreenCapture.height)
        assertTrue(ScreenCapture.hasPermission())
        assertPicture(ScreenCapture.capture(), Color.BLUE, Color.RED)
    }

    /** 录制点击时从缓存帧裁出模板，贴近右、下边缘的控件也一样 */
    @Test
    fun recordedClicksGetTemplatesUpToTheEdges() {
        show(blocks())
        grant()
        Prefs.recordSmartCapture = true
        Recorder.start()
        ShadowSystemClock.advanceBy(Duration.ofMillis(500))
        val w = ScreenCapture.width; val h = ScreenCapture.height
        // Three click boxes: one inside the frame, one ending 10 px from the right edge and one
        // ending 5 px from the bottom edge.
        listOf(Rect(100, 100, 160, 140), Rect(w - 60, 200, w - 10, 240), Rect(100, h - 50, 160, h - 5)).forEachIndexed { i, r ->
            recordClick(r.left, r.top, r.right, r.bottom)
            // Template generation is asynchronous, so the test waits up to 200 × 20 ms for the
            // i-th template log before the next click.
            repeat(200) { if (ShadowLog.getLogsForTag("RenbeBex").count { it.msg.startsWith("模板生成") } <= i) Thread.sleep(20) }
        }
        val steps = Recorder.stop()
        assertEquals(3, steps.size)
        // Compares sets, so every recorded step must point at a stored template and every stored
        // template must belong to a step.
        assertEquals(steps.map { it.templateId }.toSet(), TemplateStore.list().map { it.id }.toSet())
    }

    @Test
    fun cropTemplateFromScreen() {
        show(picture("a", Color.BLUE, Color.RED))
        grant()
        val a = Robolectric.buildActivity(TemplateCropActivity::class.java).setup().get()
        // Without an intent the crop screen shows the current capture.
        val shown = (a.findViewById<ImageView>(R.id.cropImage)!!.drawable as BitmapDrawable).bitmap
        assertPicture(shown, Color.BLUE, Color.RED)
        cropLeftAndSave(a)
        assertTrue(a.isFinishing)
        val t = TemplateStore.list().single()
        val img = TemplateStore.loadBitmap(t)!!
        // The saved template keeps the width recorded in its metadata.
        assertEquals(t.width, img.width)
        assertEquals(Color.BLUE, img.getPixel(img.width / 2, img.height / 2))
    }

    /** 识图点击与「出现模板」判断：在新截图中找到模板，点模板偏移处（按命中尺寸缩放） */
    @Test
    fun runnerTapsWhereTheTemplateIsFound() {
        show(blocks())
        grant()
        val shot = ScreenCapture.captureFresh()!!
        // Cuts a 64×48 template from (100, 150) of a real frame and stores it with tap offset (10,
        // 20).
        val tpl = TemplateStore.save("按钮", Bitmap.createBitmap(shot, 100, 150, 64, 48), 10, 20)
        val svc = Robolectric.buildService(AssistantAccessibilityService::class.java).create()
        // onServiceConnected is called by reflection so the service is in its connected state and
        // can dispatch gestures.
        ReflectionHelpers.callInstanceMethod<Unit>(svc.get(), "onServiceConnected")
        try {
            val task = Task("img", "识图", loopIntervalMs = 0, nodes = mutableListOf(
                Node("if", NodeType.IF, conditionType = ConditionType.TEMPLATE, templateId = tpl.id, targetNodeId = "end"),
                Node("click", NodeType.CLICK_IMAGE, templateId = tpl.id, threshold = 0.9),
                Node("end", NodeType.STOP)))
            // Turning off jitter makes the tap land exactly on the computed point.
            Prefs.clickJitter = false
            assertTrue(TaskRunner.get().start(task))
            // Polls up to 2000 × 5 ms for the runner to finish, and the next line fails if it is
            // still running.
            repeat(2000) { if (TaskRunner.get().isRunning) Thread.sleep(5) }
            assertTrue(!TaskRunner.get().isRunning)
            val taps = shadowOf(svc.get()).gesturesDispatched.map { g ->
                g.description().getStroke(0).path.approximate(1f).let { it[1].toInt() to it[2].toInt() }
            }
            // One tap at the template's found position plus its offset, at scale 1: 100 + 10 = 110
            // and 150 + 20 = 170.
            assertEquals(listOf(110 to 170), taps)
        } finally {
            // Stopping the runner and destroying the service in finally keeps a failed assertion
            // from leaving them running for later tests.
            TaskRunner.get().stop()
            svc.destroy()
        }
    }
}
