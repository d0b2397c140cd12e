/*
 * Tests the floating panel service in Robolectric by starting FloatPanelService through a
 * ServiceController and finding its overlay windows through the shadow window manager. Each test
 * presses panel buttons or dispatches touches, then advances the main-looper clock with idle(). It
 * checks windows, toasts, Prefs, and what TaskStore, TemplateStore, TaskRunner and Recorder hold
 * afterwards. recordClick feeds Recorder a click from another app. tearDown destroys the
 * controller and clears recording, capture state and the screen property, which are process-wide
 * and would carry into the next test.
 */
package com.renbebex.assistant.floatui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.TextView
import com.renbebex.assistant.R
import com.renbebex.assistant.capture.ScreenCapture
import com.renbebex.assistant.capture.picture
import com.renbebex.assistant.databinding.FloatPanelBinding
import com.renbebex.assistant.databinding.LayoutCropOverlayBinding
import com.renbebex.assistant.engine.TaskRunner
import com.renbebex.assistant.model.Node
import com.renbebex.assistant.model.NodeType
import com.renbebex.assistant.record.Recorder
import com.renbebex.assistant.service.AssistantAccessibilityService
import com.renbebex.assistant.store.TaskStore
import com.renbebex.assistant.store.TemplateStore
import com.renbebex.assistant.util.Prefs
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.util.ReflectionHelpers

/** 录制中另一应用里的一次点击，控件在 (l,t,r,b) */
internal fun recordClick(l: Int, t: Int, r: Int, b: Int) = Recorder.onEvent(
    AccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED).apply {
        packageName = "com.other.app"
        // Recorder stores a click at the centre of these bounds, e.g. (100,200,300,260) becomes
        // (200,230).
        shadowOf(this).setSourceNode(AccessibilityNodeInfo().apply { setBoundsInScreen(Rect(l, t, r, b)) })
    })

@RunWith(RobolectricTestRunner::class)
class FloatPanelServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    // Stays null in tests that never start the service, so tearDown only destroys what was
    // created.
    private var controller: ServiceController<FloatPanelService>? = null

    // Overlay permission is granted by default; noOverlayPermissionAddsNoWindow revokes it.
    @Before fun setUp() { ShadowSettings.setCanDrawOverlays(true) }

    @After fun tearDown() {
        controller?.destroy()
        if (Recorder.isRecordingNow()) Recorder.stop()
        ScreenCapture.release()
        ScreenCapture.lastError = null
        // A system property outlives the test, so the value shotCroppedToTemplate sets is removed
        // here.
        System.clearProperty("renbebex.screen")
    }

    // An intent lets a test start the service with the one an earlier call requested, as the
    // replay test does.
    private fun start(intent: Intent? = null): FloatPanelService {
        val c = if (intent == null) Robolectric.buildService(FloatPanelService::class.java)
        else Robolectric.buildService(FloatPanelService::class.java, intent)
        controller = c
        return c.create().startCommand(0, 1).get()
    }

    private fun windows(): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views

    // single() fails unless exactly one window has the id panelRoot.
    private fun panel() = FloatPanelBinding.bind(windows().single { it.id == R.id.panelRoot })
    // Moves the main looper's clock forward by ms and runs whatever becomes due, so timed panel
    // work happens without real waiting.
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun lp(v: View) = v.layoutParams as WindowManager.LayoutParams
    private fun toast() = ShadowToast.getTextOfLatestToast()

    @Test fun panelShownMovedAndHiddenToBall() {
        Prefs.floatX = 40; Prefs.floatY = 300
        start()
        val root = panel().root
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, lp(root).type)
        assertEquals(40 to 300, lp(root).x to lp(root).y)
        for ((a, x, y) in listOf(Triple(MotionEvent.ACTION_DOWN, 5f, 5f),
                Triple(MotionEvent.ACTION_MOVE, 105f, 55f), Triple(MotionEvent.ACTION_UP, 105f, 55f))) {
            root.dispatchTouchEvent(MotionEvent.obtain(0, 0, a, x, y, 0))
        }
        // 40+100 and 300+50: the window follows the drag of (+100,+50), and the new spot is saved
        // to Prefs.
        assertEquals(140 to 350, lp(root).x to lp(root).y)
        assertEquals(140 to 350, Prefs.floatX to Prefs.floatY)

        panel().btnFpHide.performClick()
        // Hiding swaps the panel for one ball window at the same place; clicking the ball restores
        // the panel as the only window.
        val ball = windows().single()
        assertFalse(root.isAttachedToWindow && root in windows())
        assertEquals(140 to 350, lp(ball).x to lp(ball).y)
        ball.performClick()
        assertEquals(listOf(root), windows())
    }

    @Test fun noOverlayPermissionAddsNoWindow() {
        ShadowSettings.setCanDrawOverlays(false)
        start()
        assertTrue(windows().isEmpty())
        assertEquals(app.getString(R.string.permission_overlay_hint), toast())
    }

    @Test fun listTapRunAndStop() {
        val a = TaskStore.create("任务A")
        a.nodes.add(Node("n1", NodeType.DELAY, delayMs = 5000))
        TaskStore.save(a)
        val b = TaskStore.create("任务B")
        Prefs.lastTaskId = b.id
        val svc = start()
        val rows = (0 until panel().taskList.childCount).map { panel().taskList.getChildAt(it) as TextView }
        assertEquals(setOf("任务A", "任务B"), rows.map { it.text.toString() }.toSet())
        // Prefs.lastTaskId preselects B.
        assertTrue(rows.single { it.isSelected }.text == "任务B")
        rows.first { it.text == "任务A" }.performClick()
        assertTrue(rows.single { it.isSelected }.text == "任务A")
        val run = panel().btnFpRun
        run.performClick()
        // Without a connected accessibility service, Run only explains why it cannot start.
        assertEquals("无法运行「任务A」：请先开启无障碍服务", toast())

        val acc = Robolectric.buildService(AssistantAccessibilityService::class.java).create()
        ReflectionHelpers.callInstanceMethod<Unit>(acc.get(), "onServiceConnected")
        val runner = TaskRunner.get()
        try {
            run.performClick()
            // Runs main-thread work that is already due, so the button icon reflects the runner
            // before it is checked.
            idle(0)
            // Task A's 5 s DELAY keeps the run alive while the buttons are tested.
            assertEquals(a.id, runner.currentTask?.id)
            assertEquals(R.drawable.ic_pause, shadowOf(run.drawable).createdFromResId)
            run.performClick()
            idle(0)
            assertTrue(runner.isPaused)
            assertEquals(R.drawable.ic_play, shadowOf(run.drawable).createdFromResId)
            panel().btnFpStop.performClick()
            // Waits up to about 2 s for the worker to notice the stop.
            repeat(400) { if (runner.isRunning) Thread.sleep(5) }
            assertFalse(runner.isRunning)
        } finally {
            // Runs even after a failed assertion, so no run or connected service leaks into later
            // tests.
            runner.stop()
            acc.destroy()
        }

        // 停止键也结束回放
        FloatPanelService.startReplay(a)
        idle(100)
        assertTrue(svc.replayActive)
        panel().btnFpStop.performClick()
        idle(300)
        assertFalse(svc.replayActive)
        assertTrue(windows().none { it is FloatPanelService.ReplayMarkerView })
        assertEquals("回放结束", toast())
    }

    @Test fun recordToNodesOfEditorTask() {
        val target = TaskStore.create("目标")
        target.nodes.add(Node("n2", NodeType.BACK))
        TaskStore.save(target)
        FloatPanelService.startRecording(app, target.id)
        assertTrue(Recorder.isRecordingNow())
        assertEquals(FloatPanelService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        start()
        // The 1500 ms before the first click becomes a DELAY node; the second click follows at
        // once, so no delay is added between the clicks.
        idle(1500)
        recordClick(100, 200, 300, 260)
        recordClick(0, 0, 40, 40)
        idle(0)
        // The third child of panelRoot is the status line with the step count.
        assertEquals("录制中 · 已录 2 步", (panel().panelRoot.getChildAt(2) as TextView).text.toString())
        panel().btnFpRecord.performClick()
        assertFalse(Recorder.isRecordingNow())
        assertEquals("录制完成：2 步已保存到「目标」", toast())
        val nodes = TaskStore.get(target.id)!!.nodes
        // Recorded steps are appended after the task's existing BACK node.
        assertEquals(listOf(NodeType.BACK, NodeType.DELAY, NodeType.CLICK_COORD, NodeType.CLICK_COORD), nodes.map { it.type })
        // 视图绘制的帧会让时钟多走几十毫秒
        assertTrue(nodes[1].delayMs in 1500L..1600L)
        assertEquals(listOf(200, 230, 20, 20), listOf(nodes[2].x, nodes[2].y, nodes[3].x, nodes[3].y))
        assertEquals("com.other.app", nodes[2].packageName)
        // Each new node gets its own id, distinct from n2 as well.
        assertEquals(4, nodes.map { it.id }.toSet().size)
    }

    @Test fun recordingConversionRules() {
        Prefs.matchThreshold = 0.9
        // With null, a new task is created; a CLICK with a templateId becomes CLICK_IMAGE, using
        // Prefs.matchThreshold.
        val t = FloatPanelService.saveRecording(null, listOf(
            Recorder.RecordStep(Recorder.StepType.CLICK, 10, 20, 0, 0, 0, templateId = "tpl1", packageName = "p"),
            Recorder.RecordStep(Recorder.StepType.SWIPE, 1, 2, 3, 4, 300, swipeMs = 450),
        ))!!
        val nodes = TaskStore.get(t.id)!!.nodes
        // The first step's gap of 0 adds no DELAY; the swipe's 300 ms gap becomes a DELAY before
        // it, and swipeMs 450 becomes its durationMs.
        assertEquals(listOf(NodeType.CLICK_IMAGE, NodeType.DELAY, NodeType.SWIPE), nodes.map { it.type })
        assertEquals("tpl1", nodes[0].templateId)
        assertEquals(0.9, nodes[0].threshold, 1e-6)
        assertEquals(300L, nodes[1].delayMs)
        assertEquals(listOf(1, 2, 3, 4, 450), nodes[2].run { listOf(x, y, x2, y2, durationMs.toInt()) })
        // 没有步骤：不建任务
        assertNull(FloatPanelService.saveRecording(null, emptyList()))
        // Only the task from the first call exists.
        assertEquals(1, TaskStore.list().size)
    }

    private fun <T> waitFor(get: () -> T?): T {
        // Up to 100 rounds of idling plus a 20 ms sleep, about 2 s, for results posted from other
        // threads.
        repeat(100) { idle(0); get()?.let { return it }; Thread.sleep(20) }
        throw AssertionError("timeout")
    }

    @Test fun shotWithoutCaptureToldByLastError() {
        start()
        panel().btnFpShot.performClick()
        assertEquals("截屏未就绪，请重新授权", waitFor { toast() })
        // No crop overlay opens; the panel stays the only window.
        assertEquals(1, windows().size)
    }

    // NATIVE graphics gives bitmaps real pixels, which the frame check and the saved template
    // depend on.
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun shotCroppedToTemplate() {
        ScreenCapture.setupFromService(app, Activity.RESULT_OK, Intent())
        start()
        // 黑屏：提示空白帧
        panel().btnFpShot.performClick()
        // The expected text is whatever describeFrameQuality reports for a blank 8x8 bitmap, so
        // the assertion does not fix its wording.
        assertEquals(ScreenCapture.describeFrameQuality(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)), waitFor { toast() })
        System.setProperty("renbebex.screen", picture("screen", Color.BLUE, Color.RED).path)
        panel().btnFpShot.performClick()
        val c = LayoutCropOverlayBinding.bind(waitFor { windows().firstOrNull { it.findViewById<View>(R.id.cropView) != null } })
        // The crop overlay covers the whole captured screen.
        assertEquals(c.root.width to c.root.height, ScreenCapture.width to ScreenCapture.height)
        fun touch(a: Int, x: Float, y: Float) = c.cropView.dispatchTouchEvent(MotionEvent.obtain(0, 0, a, x, y, 0))
        touch(MotionEvent.ACTION_DOWN, 40f, 60f)
        assertEquals(View.GONE, c.cropToolbar.visibility)
        touch(MotionEvent.ACTION_MOVE, 140f, 120f)
        touch(MotionEvent.ACTION_UP, 140f, 120f)
        assertEquals(View.VISIBLE, c.cropToolbar.visibility)
        // The selection runs from (40,60) to (140,120): 100 wide and 60 high.
        assertEquals("(40,60) (140,120)  100x60", c.cropCoords.text.toString())
        c.cropName.setText("按钮")
        c.btnCropSave.performClick()
        val t = TemplateStore.list().single()
        // offsetX 50 and offsetY 30 are half the width and height, the centre of the cut-out
        // measured from its top-left corner.
        assertEquals(listOf("按钮", 100, 60, 50, 30), listOf(t.name, t.width, t.height, t.offsetX, t.offsetY))
        assertEquals(Color.BLUE, TemplateStore.loadBitmap(t)!!.getPixel(5, 5))
        assertEquals("模板已保存: 按钮", toast())
        // Saving closes the crop overlay.
        assertEquals(listOf(R.id.panelRoot), windows().map { it.id })
    }

    @Test fun replayStepsThroughNodesAndEnds() {
        // 闪烁动画的帧会推进 Robolectric 时钟：闪烁 300ms，每个节点停留 2000ms
        Prefs.replayNodeHoldMs = 300
        val task = TaskStore.create("回放")
        task.nodes.add(Node("n1", NodeType.CLICK_COORD, x = 100, y = 200, delayMs = 2000))
        task.nodes.add(Node("n2", NodeType.SWIPE, x = 10, y = 20, x2 = 30, y2 = 40, delayMs = 2000))
        TaskStore.save(task)
        FloatPanelService.startReplay(task)
        // Starts the service with the intent that startReplay sent.
        val svc = start(shadowOf(app).nextStartedService)
        idle(0)
        val marker = windows().filterIsInstance<FloatPanelService.ReplayMarkerView>().single()
        // The marker ignores touches, so taps pass through it.
        assertTrue(lp(marker).flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE != 0)
        assertEquals(listOf(1, 100, 200), listOf(marker.idx, marker.tx, marker.ty))
        val touch = windows().single { it !== marker && it.id != R.id.panelRoot }
        // The touch window is centred horizontally on the target x of 100.
        assertEquals(100 - touch.layoutParams.width / 2, lp(touch).x)
        touch.performClick()
        assertTrue(svc.replayPaused)
        // While paused, 3000 ms pass without the replay leaving node 1.
        idle(3000)
        assertEquals(1, marker.idx)
        touch.performClick()
        idle(2500)
        // After resuming, 2500 ms later the replay shows node 2, the swipe ending at (30,40).
        assertEquals(listOf(2, 1, 30, 40), listOf(marker.idx, if (marker.isSwipe) 1 else 0, marker.x2, marker.y2))
        idle(3000)
        // The last node's time runs out, and the replay removes its windows and shows a toast.
        assertFalse(svc.replayActive)
        assertEquals(listOf(R.id.panelRoot), windows().map { it.id })
        assertEquals("回放结束", toast())
    }
}
