/*
 * Runs the shared TaskRunner against a Robolectric AssistantAccessibilityService using small tasks
 * built from Node lists, then reads back what each run did. It checks gestures and back actions
 * recorded on the service shadow, actions on a fake input node, the listener's callbacks and the
 * result on the newest ledger line. Each test calls connect() itself, starts a task, and calls
 * settle() once per run so main-thread callbacks are counted before asserting. The runner is one
 * instance for the whole process, so setUp registers the listener and tearDown stops any run and
 * resets the preferences and static state the tests touch.
 */
package com.renbebex.assistant.engine

import android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_BACK
import android.graphics.Bitmap
import android.os.Looper
import android.provider.Settings
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import com.renbebex.assistant.model.ConditionType
import com.renbebex.assistant.model.FailStrategy
import com.renbebex.assistant.model.Node
import com.renbebex.assistant.model.NodeType
import com.renbebex.assistant.model.Task
import com.renbebex.assistant.model.VarOp
import com.renbebex.assistant.service.AssistantAccessibilityService
import com.renbebex.assistant.store.TaskStore
import com.renbebex.assistant.store.TemplateStore
import com.renbebex.assistant.util.Ledger
import com.renbebex.assistant.util.Prefs
import java.io.File
import java.util.Calendar
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class TaskRunnerTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * TaskRunner.get() hands back one shared instance, so a run left going by one test would still
     * be alive in the next; tearDown stops it and waits for it.
     */
    private val runner = TaskRunner.get()
    private lateinit var ctl: ServiceController<AssistantAccessibilityService>
    private val svc get() = ctl.get()
    /**
     * Node indices in the order onNodeStart reported them, gathered over every run of a test, so
     * loops show up as repeated indices.
     */
    private val started = mutableListOf<Int>()
    /**
     * settle() expects two of these per run.
     */
    private var stateChanges = 0
    private var runs = 0
    private val listener = object : TaskRunner.Listener {
        override fun onStateChanged() { stateChanges++ }
        override fun onNodeStart(task: Task, index: Int) { started.add(index) }
    }

    @Before fun setUp() {
        // Static fields live as long as the class loader, not the test, so Ledger's private 'file'
        // is set back to null through reflection before each test.
        ReflectionHelpers.setStaticField(Ledger::class.java, "file", null)
        // With jitter off, every tap lands exactly on the node's coordinates; jitterStaysWithinMax
        // turns it back on.
        Prefs.clickJitter = false
        runner.addListener(listener)
        // Only create() runs here; the service is connected when a test calls connect(), which
        // lets the pending-run test prepare state first.
        ctl = Robolectric.buildService(AssistantAccessibilityService::class.java).create()
    }

    @After fun tearDown() {
        runner.stop(); awaitEnd()
        runner.removeListener(listener)
        Prefs.ignorePkgMismatch = false
        com.renbebex.assistant.capture.ScreenCapture.lastError = null // 识图时 captureFresh 留下的错误
        // pauseBlocksAndStopEndsTheRun destroys the service itself; checking instance avoids
        // destroying it twice.
        if (AssistantAccessibilityService.instance != null) ctl.destroy()
    }

    /**
     * onServiceConnected is protected in AccessibilityService, so it is invoked reflectively.
     */
    private fun connect() = ReflectionHelpers.callInstanceMethod<Unit>(svc, "onServiceConnected")
    private fun awaitEnd() {
        // Polls at most 600 times with 5 ms sleeps, about 3 s, before failing the test.
        repeat(600) { if (!runner.isRunning) return; Thread.sleep(5) }
        throw AssertionError("run did not end")
    }
    /** 等运行结束并送达主线程回调（每次运行有开始、结束两次；结束回调在 isRunning 变为 false 之后才投递） */
    private fun settle() {
        // runs only grows, so settle() must be called exactly once for each started run, or the 2
        // * runs target drifts and the loop below returns early or idles all 400 rounds.
        runs++; awaitEnd()
        repeat(400) { shadowOf(Looper.getMainLooper()).idle(); if (stateChanges >= 2 * runs) return; Thread.sleep(5) }
    }
    private fun node(id: String, type: NodeType, f: Node.() -> Unit = {}) = Node(id, type).apply(f)
    private fun task(vararg nodes: Node) = Task("t", "测试", loopIntervalMs = 0, nodes = nodes.toMutableList())
    /**
     * Fails at once if start() refuses the task; otherwise returns the 'result' field of the most
     * recent ledger record.
     */
    private fun run(t: Task): String {
        assertTrue(runner.start(t)); settle()
        return ledger().getString("result")
    }
    /**
     * Takes the ledger file whose name sorts last and parses its last line as JSON.
     */
    private fun ledger() = JSONObject(File(app.filesDir, "ledger").listFiles()!!.maxBy { it.name }.readLines().last())
    /**
     * One list per dispatched gesture, holding the points of its first stroke: a tap gives one
     * point, a swipe its start and end.
     */
    private fun taps() = shadowOf(svc).gesturesDispatched.map { g ->
        shadowOf(g.description().getStroke(0).path).points.map { it.x.toInt() to it.y.toInt() }
    }
    private fun backs() = shadowOf(svc).globalActionsPerformed.count { it == GLOBAL_ACTION_BACK }
    /**
     * An editable, focused com.app node set as the active window's root; onAction runs at the
     * moment of each performAction on it and its return value becomes that action's result, so
     * tests use it to snapshot state or pause mid-run.
     */
    private fun inputRoot(onAction: () -> Boolean = { true }) = AccessibilityNodeInfo.obtain().apply {
        isEditable = true; isFocused = true; packageName = "com.app"
        shadowOf(this).setOnPerformActionListener { _, _ -> onAction() }
        shadowOf(svc).setRootInActiveWindow(this)
    }
    /**
     * packageMismatchStopsUnlessIgnored shows the package from this event wins over the active
     * window's package.
     */
    private fun windowEvent(pkg: String) = svc.onAccessibilityEvent(
        AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply { packageName = pkg })

    @Test fun pendingRunStartsOnConnectAndDrivesTheService() {
        assertFalse(AssistantAccessibilityService.isEnabled(app))
        // The setting holds colon-separated component names; isEnabled must find this service as
        // the second entry.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "a.b/.C:com.renbebex.assistant/.service.AssistantAccessibilityService")
        assertTrue(AssistantAccessibilityService.isEnabled(app))

        val t = task(
            node("tap", NodeType.CLICK_COORD) { x = 100; y = 200; packageName = "com.app" },
            node("swipe", NodeType.SWIPE) { x = 10; y = 20; x2 = 30; y2 = 40; durationMs = 100 },
            node("wait", NodeType.DELAY) { delayMs = 10 },
            node("in", NodeType.INPUT) { inputText = "你好" },
            node("back", NodeType.BACK),
            node("tap2", NodeType.CLICK_COORD) { x = 5; y = 6 })
        TaskStore.save(t)
        // Set before connect(): connecting starts the saved task and clears the id, as asserted
        // below.
        Prefs.pendingRunTaskId = t.id
        var seenAtInput = -1 to -1
        // At the INPUT action, 2 gestures (tap, swipe) and no back have happened, which proves the
        // nodes run in list order.
        inputRoot { seenAtInput = taps().size to backs(); true }
        windowEvent("com.app")
        connect()
        assertEquals("", Prefs.pendingRunTaskId)
        settle()

        // The swipe contributes both endpoints; tap2 has no packageName and still runs.
        assertEquals(listOf(listOf(100 to 200), listOf(10 to 20, 30 to 40), listOf(5 to 6)), taps())
        assertEquals(2 to 0, seenAtInput)
        assertEquals(1, backs())
        val set = shadowOf(svc.rootInActiveWindow).performedActionsWithArgs.single()
        assertEquals(AccessibilityNodeInfo.ACTION_SET_TEXT, set.first)
        assertEquals("你好", set.second.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE))
        assertEquals(listOf(0, 1, 2, 3, 4, 5), started)
        assertEquals(2, stateChanges)
        val line = ledger()
        assertEquals("run", line.getString("action")); assertEquals(t.id, line.getString("task"))
        assertEquals(6, line.getInt("nodes")); assertEquals("ok", line.getString("result"))
    }

    @Test fun loopsGotoAndSpeed() {
        connect()
        val t = task(
            node("ls", NodeType.LOOP_START) { loopTimes = 2 },
            node("b", NodeType.BACK),
            node("le", NodeType.LOOP_END),
            node("g", NodeType.GOTO) { targetNodeId = "e" },
            node("skipped", NodeType.BACK),
            node("e", NodeType.DELAY) { delayMs = 20_000 },
            node("lost", NodeType.GOTO) { targetNodeId = "nowhere" })
        // Speed 1000 shrinks the 20 s delay and the 20 s loop interval enough for both passes to
        // finish inside awaitEnd's roughly 3 s.
        t.loopCount = 2; t.loopIntervalMs = 20_000; t.speed = 1000.0
        // A GOTO to an unknown id fails as no_target, but the run goes on, so each of the two
        // passes records one failure.
        assertEquals("fail:lost(no_target),lost(no_target)", run(t))
        // Per pass: 0 ls, 1 b, 2 le, back to 1 and 2 for loopTimes 2, then 3 jumps to 5, then 6;
        // index 4 never starts. That gives 2 backs per pass.
        assertEquals(listOf(0, 1, 2, 1, 2, 3, 5, 6).let { it + it }, started)
        assertEquals(4, backs())
    }

    private fun hm(offsetMin: Int): String {
        val c = Calendar.getInstance()
        // Minutes since midnight shifted by offsetMin and wrapped into 0..1439; the second modulo
        // fixes negatives, e.g. 00:10 with -30 gives -20, then 1420, i.e. 23:40.
        val m = ((c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE) + offsetMin) % 1440 + 1440) % 1440
        return "%02d:%02d".format(m / 60, m % 60)
    }

    @Test fun ifConditionsGoOnWhenTrueAndJumpWhenFalse() {
        connect()
        TemplateStore.save("t", Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888), 0, 0)
        val conds = listOf<Node.() -> Unit>(
            { conditionType = ConditionType.VARIABLE; varName = "v"; varOp = VarOp.GT; varValue = "9" },
            { conditionType = ConditionType.VARIABLE; varName = "v"; varOp = VarOp.EQ; varValue = "10.0" },
            { conditionType = ConditionType.VARIABLE; varName = "w"; varOp = VarOp.EQ; varValue = "abc" },
            { conditionType = ConditionType.VARIABLE; varName = "w"; varOp = VarOp.NE; varValue = "abc" },
            { conditionType = ConditionType.VARIABLE; varName = "w"; varOp = VarOp.LT; varValue = "abd" },
            { conditionType = ConditionType.TIME; conditionParam = "${hm(-30)}-${hm(30)}" },
            { conditionType = ConditionType.TIME; conditionParam = "${hm(30)}-${hm(60)}" },
            { conditionType = ConditionType.TIME; conditionParam = "${hm(-30)}-${hm(-60)}" },
            { conditionType = ConditionType.TIME; conditionParam = "${hm(30)}-${hm(-30)}" },
            { conditionType = ConditionType.TEMPLATE; templateId = TemplateStore.list().single().id })
        val nodes = mutableListOf(
            node("v", NodeType.VAR) { varName = "v"; varValue2 = "10" },
            node("w", NodeType.VAR) { varName = "w"; varValue2 = "abc" })
        // An IF that holds falls through to its BACK marker m$k; one that fails jumps to if(k+1)
        // and skips the marker.
        conds.forEachIndexed { k, c ->
            nodes += node("if$k", NodeType.IF) { c(); targetNodeId = "if${k + 1}" }
            nodes += node("m$k", NodeType.BACK)
        }
        nodes += node("if${conds.size}", NodeType.BACK)
        // The result stays ok: a false condition only branches and is not counted as a failure.
        assertEquals("ok", run(task(*nodes.toTypedArray())))
        // Traced: 10 > 9 (m0); 10 equals "10.0" (m1); w equals abc (m2); NE fails; LT against abd
        // is expected to fail; now lies in -30..+30 (m5) but not in +30..+60; -30..-60 wraps past
        // midnight and covers now (m7); +30..-30 misses it; the template check fails without a
        // capture.
        assertEquals(listOf("m0", "m1", "m2", "m5", "m7"),
            started.map { nodes[it].id }.filter { it.startsWith("m") })
    }

    @Test fun failStrategiesAndRetries() {
        connect()
        val tplId = TemplateStore.save("t", Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888), 0, 0).id
        fun img(id: String, s: FailStrategy, f: Node.() -> Unit = {}) = node(id, NodeType.CLICK_IMAGE) {
            templateId = tplId; onFail = s; retryCount = 1; retryIntervalMs = 10; f()
        }
        // 未授权截屏：captureFresh() 为 null，识图失败
        assertEquals("fail:s(no_capture),f(no_capture),g(no_capture)", run(task(
            img("s", FailStrategy.SKIP),
            img("f", FailStrategy.FALLBACK) { fallbackX = 7; fallbackY = 8 },
            img("g", FailStrategy.GOTO) { targetNodeId = "end" },
            node("skipped", NodeType.BACK),
            node("end", NodeType.BACK))))
        // Only FALLBACK taps, at (7,8); GOTO jumps to 'end' at index 4, so 'skipped' never starts.
        assertEquals(listOf(listOf(7 to 8)), taps())
        assertEquals(listOf(0, 1, 2, 4), started)
        assertEquals(1, backs())

        // STOP ends the run at x, so 'after' adds no back.
        assertEquals("fail:x(no_capture)", run(task(img("x", FailStrategy.STOP), node("after", NodeType.BACK))))
        assertEquals(1, backs())

        // 超过 60 秒的滑动被手势构建器拒绝：记为手势失败，运行继续
        assertEquals("fail:long(gesture)", run(task(
            node("long", NodeType.SWIPE) { x2 = 100; y2 = 100; durationMs = 61_000 }, node("after", NodeType.BACK))))
        assertEquals(2, backs())

        val root = inputRoot { false }
        // retryOnFail = 2 gives one try plus two retries, so the node receives 3 actions.
        val retried = task(node("in", NodeType.INPUT) { inputText = "a" }).apply { retryOnFail = 2 }
        assertEquals("fail:in(no_input)", run(retried))
        assertEquals(3, shadowOf(root).performedActions.size)
    }

    @Test fun jitterStaysWithinMax() {
        connect()
        Prefs.clickJitter = true; Prefs.clickJitterMax = 5
        run(task(node("ls", NodeType.LOOP_START) { loopTimes = 2 },
            node("c", NodeType.CLICK_COORD) { x = 100; y = 100 },
            node("z", NodeType.CLICK_COORD) { x = 0; y = 0 },
            node("le", NodeType.LOOP_END)))
        val pts = taps().map { it.single() }
        assertEquals(4, pts.size)
        // Even indices are the (100,100) taps, odd ones the (0,0) taps.
        val (mid, edge) = pts.withIndex().partition { it.index % 2 == 0 }.toList().map { l -> l.map { it.value } }
        assertTrue(mid.all { it.first in 95..105 && it.second in 95..105 })
        // Near the origin the test requires offsets within 0..5, never negative.
        assertTrue(edge.all { it.first in 0..5 && it.second in 0..5 })
        assertTrue(mid.any { it != 100 to 100 } || edge.any { it != 0 to 0 })
    }

    @Test fun packageMismatchStopsUnlessIgnored() {
        connect()
        inputRoot() // 未收到窗口事件时用活动窗口的包名 com.app
        val t = task(node("a", NodeType.BACK) { packageName = "com.app" }, node("o", NodeType.BACK) { packageName = "com.other" })
        // a matches com.app taken from the root; o mismatches and the run stops there.
        assertEquals("fail:o(pkg_mismatch)", run(t))
        assertEquals(1, backs())
        windowEvent("com.other")
        // Now the current package is com.other, so the first node already fails and backs stay at
        // 1.
        assertEquals("fail:a(pkg_mismatch)", run(t))
        assertEquals(1, backs())
        Prefs.ignorePkgMismatch = true
        assertEquals("ok", run(t))
        assertEquals(3, backs())
    }

    @Test fun pauseBlocksAndStopEndsTheRun() {
        connect()
        inputRoot { runner.pause(); true }
        assertTrue(runner.start(task(node("in", NodeType.INPUT), node("b", NodeType.BACK))))
        repeat(400) { if (!runner.isPaused) Thread.sleep(5) }
        assertTrue(runner.isPaused)
        // Gives the worker time to reach BACK if pausing had not blocked it.
        Thread.sleep(100)
        assertEquals(0, backs())
        runner.resume(); awaitEnd()
        assertEquals(1, backs())

        val long = task(node("b", NodeType.BACK), node("d", NodeType.DELAY) { delayMs = 60_000 }, node("b2", NodeType.BACK))
        assertTrue(runner.start(long))
        // Waits until b has run, so the run is sitting in its 60 s delay.
        repeat(400) { if (backs() < 2) Thread.sleep(5) }
        // A second start while a run is active is refused.
        assertFalse(runner.start(long))
        runner.pause()
        // stop() ends even a paused run; b2 never runs and the ledger still says ok.
        runner.stop(); awaitEnd()
        assertEquals(2, backs())
        assertEquals("ok", ledger().getString("result"))

        ctl.destroy()
        assertFalse(runner.start(long))
    }
}
