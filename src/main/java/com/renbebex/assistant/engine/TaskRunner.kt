package com.renbebex.assistant.engine

import android.graphics.Point
import android.os.Handler
import android.os.Looper
import com.renbebex.assistant.capture.ScreenCapture
import com.renbebex.assistant.model.ConditionType
import com.renbebex.assistant.model.FailStrategy
import com.renbebex.assistant.model.Node
import com.renbebex.assistant.model.NodeType
import com.renbebex.assistant.model.Task
import com.renbebex.assistant.model.VarOp
import com.renbebex.assistant.service.AssistantAccessibilityService
import com.renbebex.assistant.store.TemplateStore
import com.renbebex.assistant.util.Ledger
import com.renbebex.assistant.util.Logs
import com.renbebex.assistant.util.Prefs
import com.renbebex.assistant.vision.TemplateMatcher
import java.util.Calendar
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.thread
import kotlin.concurrent.withLock
import kotlin.random.Random

/** 任务执行引擎：全局唯一，一次运行一个任务。 */
class TaskRunner private constructor() {

    /** 状态回调，在主线程调用。 */
    interface Listener {
        fun onStateChanged() {}
        fun onNodeStart(task: Task, index: Int) {}
    }

    @Volatile var isRunning = false
        private set
    @Volatile var isPaused = false
        private set
    @Volatile var currentTask: Task? = null
        private set

    private val listeners = CopyOnWriteArrayList<Listener>()

    fun addListener(l: Listener) { listeners.addIfAbsent(l) }
    fun removeListener(l: Listener) { listeners.remove(l) }

    private val main = Handler(Looper.getMainLooper())
    /** 暂停、继续、停止都通过它唤醒运行线程的等待 */
    private val lock = ReentrantLock()
    private val wake = lock.newCondition()
    @Volatile private var stopRequested = false

    /** 节点执行结果：继续到 index、结束运行、失败（原因） */
    private sealed class Outcome {
        class Next(val index: Int) : Outcome()
        object End : Outcome()
        class Fail(val reason: String) : Outcome()
    }

    private class LoopFrame(val start: Int, var left: Int)

    fun start(task: Task): Boolean {
        lock.withLock {
            if (isRunning) { Logs.w("已有任务在运行，未启动「${task.name}」"); return false }
            if (AssistantAccessibilityService.instance == null) {
                Logs.w("无障碍服务未连接，无法运行「${task.name}」"); return false
            }
            isRunning = true; isPaused = false; stopRequested = false; currentTask = task
        }
        notifyState()
        thread(name = "TaskRunner", isDaemon = true) { run(task) }
        return true
    }

    fun pause() {
        lock.withLock {
            if (!isRunning || isPaused) return
            isPaused = true; wake.signalAll()
        }
        Logs.i("任务已暂停")
        notifyState()
    }

    fun resume() {
        lock.withLock {
            if (!isPaused) return
            isPaused = false; wake.signalAll()
        }
        Logs.i("任务已继续")
        notifyState()
    }

    fun stop() {
        lock.withLock {
            if (!isRunning) return
            stopRequested = true; isPaused = false; wake.signalAll()
        }
        Logs.i("已请求停止任务")
    }

    private fun notifyState() { main.post { listeners.forEach { it.onStateChanged() } } }

    /** 等待 ms 毫秒，暂停期间不计时；已请求停止时返回 false。ms=0 只做暂停/停止检查。 */
    private fun pauseAwareWait(ms: Long): Boolean {
        var left = TimeUnit.MILLISECONDS.toNanos(ms)
        lock.withLock {
            while (!stopRequested) {
                if (isPaused) { wake.await(); continue }
                if (left <= 0) return true
                left = wake.awaitNanos(left)
            }
        }
        return false
    }

    /** 等待时长除以任务速度 */
    private fun scaled(task: Task, ms: Long): Long = if (task.speed > 0) (ms / task.speed).toLong() else ms

    private fun run(task: Task) {
        val nodes = task.nodes
        val failed = mutableListOf<Pair<String, String>>()
        val vars = HashMap<String, String>()
        var currentId = task.id
        Logs.i("开始运行任务「${task.name}」：${nodes.size} 个节点，${task.loopCount} 轮")
        try {
            rounds@ for (round in 1..task.loopCount) {
                if (round > 1 && !pauseAwareWait(scaled(task, task.loopIntervalMs))) break
                val loops = ArrayList<LoopFrame>()
                var i = 0
                while (i < nodes.size) {
                    if (!pauseAwareWait(0)) break@rounds
                    val n = nodes[i]
                    currentId = n.id
                    val svc = AssistantAccessibilityService.instance
                    if (svc == null) {
                        Logs.w("无障碍服务已断开，任务结束")
                        failed.add(n.id to "no_service"); break@rounds
                    }
                    // 录制时的应用不在前台：停止，以免点到别的应用里
                    if (n.packageName.isNotEmpty() && !Prefs.ignorePkgMismatch) {
                        val fg = svc.foregroundPackage()
                        if (fg != n.packageName) {
                            Logs.w("节点 ${n.id} 录制于 ${n.packageName}，当前前台为 ${fg.ifEmpty { "未知" }}，任务停止")
                            failed.add(n.id to "pkg_mismatch"); break@rounds
                        }
                    }
                    val index = i
                    main.post { listeners.forEach { it.onNodeStart(task, index) } }
                    Logs.d("第 $round 轮 #${i + 1} ${n.summary()}")

                    var out = perform(task, i, svc, vars, loops)
                    var tries = 0
                    while (out is Outcome.Fail && tries < task.retryOnFail && !stopRequested) {
                        tries++
                        Logs.w("节点 ${n.id} 失败（${out.reason}），第 $tries 次重试")
                        out = perform(task, i, svc, vars, loops)
                    }
                    i = when (out) {
                        is Outcome.Next -> out.index
                        Outcome.End -> break@rounds
                        is Outcome.Fail -> {
                            if (stopRequested) break@rounds
                            Logs.w("节点 ${n.id} 失败：${out.reason}")
                            failed.add(n.id to out.reason)
                            if (n.type != NodeType.CLICK_IMAGE) i + 1
                            else when (n.onFail) {
                                FailStrategy.STOP -> { Logs.w("识图失败，按策略停止任务"); break@rounds }
                                FailStrategy.SKIP -> i + 1
                                FailStrategy.FALLBACK -> {
                                    if (n.fallbackX >= 0) svc.tap(n.fallbackX, n.fallbackY)
                                    i + 1
                                }
                                FailStrategy.GOTO -> indexOf(nodes, n.targetNodeId) ?: (i + 1)
                            }
                        }
                    }
                }
            }
        } catch (t: Throwable) {
            Logs.e("任务运行异常", t)
            failed.add(currentId to "error")
        } finally {
            val result = if (failed.isEmpty()) "ok"
            else "fail:" + failed.joinToString(",", transform = RunTaskDetail)
            Ledger.log("run", task.id, nodes.size, result)
            Logs.i("任务「${task.name}」结束：$result")
            lock.withLock {
                isRunning = false; isPaused = false; stopRequested = false; currentTask = null
            }
            notifyState()
        }
    }

    private fun indexOf(nodes: List<Node>, id: String): Int? =
        nodes.indexOfFirst { it.id == id }.takeIf { it >= 0 }

    /** 执行第 i 个节点一次 */
    private fun perform(
        task: Task, i: Int, svc: AssistantAccessibilityService,
        vars: MutableMap<String, String>, loops: MutableList<LoopFrame>,
    ): Outcome {
        val n = task.nodes[i]
        val next = Outcome.Next(i + 1)
        return when (n.type) {
            NodeType.CLICK_COORD ->
                if (svc.tap(jitter(n.x), jitter(n.y))) next else Outcome.Fail("gesture")
            NodeType.SWIPE ->
                if (svc.swipe(n.x, n.y, n.x2, n.y2, n.durationMs)) next else Outcome.Fail("gesture")
            NodeType.CLICK_IMAGE -> {
                var reason = "no_match"
                for (t in 0..n.retryCount) {
                    if (t > 0 && !pauseAwareWait(scaled(task, n.retryIntervalMs))) return Outcome.End
                    val (p, why) = locate(n)
                    if (p != null) return if (svc.tap(p.x, p.y)) next else Outcome.Fail("gesture")
                    reason = why
                    Logs.d("识图 ${n.templateId} 未命中（$why），第 ${t + 1} 次")
                }
                Outcome.Fail(reason)
            }
            NodeType.DELAY -> {
                val ms = if (n.delayRandomMax > n.delayMs) Random.nextLong(n.delayMs, n.delayRandomMax + 1)
                else n.delayMs
                if (pauseAwareWait(scaled(task, ms))) next else Outcome.End
            }
            NodeType.LOOP_START -> {
                loops.removeAll { it.start == i }
                loops.add(LoopFrame(i, n.loopTimes))
                next
            }
            NodeType.LOOP_END -> {
                val f = loops.lastOrNull()
                if (f != null && --f.left > 0) Outcome.Next(f.start + 1)
                else { if (f != null) loops.removeAt(loops.size - 1); next }
            }
            NodeType.GOTO -> indexOf(task.nodes, n.targetNodeId)?.let { Outcome.Next(it) }
                ?: Outcome.Fail("no_target")
            NodeType.IF -> {
                val ok = when (n.conditionType) {
                    ConditionType.TEMPLATE -> locate(n).first != null
                    ConditionType.TIME -> inTimeRange(n.conditionParam)
                    ConditionType.VARIABLE -> compare(vars[n.varName] ?: "", n.varOp, n.varValue)
                }
                Logs.d("判断 ${n.conditionType.label}：${if (ok) "成立" else "不成立"}")
                if (ok) next
                else indexOf(task.nodes, n.targetNodeId)?.let { Outcome.Next(it) } ?: Outcome.Fail("no_target")
            }
            NodeType.VAR -> { vars[n.varName] = n.varValue2; next }
            NodeType.INPUT -> if (svc.inputText(n.inputText)) next else Outcome.Fail("no_input")
            NodeType.BACK -> if (svc.back()) next else Outcome.Fail("back")
            NodeType.STOP -> { Logs.i("遇到停止节点，任务结束"); Outcome.End }
        }
    }

    /** 开启抖动时把坐标随机移动 ±clickJitterMax 像素（不小于 0） */
    private fun jitter(v: Int): Int {
        val m = Prefs.clickJitterMax
        if (!Prefs.clickJitter || m <= 0) return v
        return (v + Random.nextInt(-m, m + 1)).coerceAtLeast(0)
    }

    /** 在新截图中找节点的模板，返回点击点（模板偏移按命中尺寸缩放）；找不到时给出原因 */
    private fun locate(n: Node): Pair<Point?, String> {
        val tpl = TemplateStore.get(n.templateId) ?: return null to "no_template"
        val tb = TemplateStore.loadBitmap(tpl) ?: return null to "no_template"
        val screen = ScreenCapture.captureFresh() ?: return null to "no_capture"
        // 全屏识别：Node.supportsCustomRegion() 为 false
        val m = TemplateMatcher.findMatches(screen, tb, n.threshold, null).getOrNull(n.matchIndex)
            ?: return null to "no_match"
        return Point(m.x + tpl.offsetX * m.w / tpl.width, m.y + tpl.offsetY * m.h / tpl.height) to ""
    }

    /** 当前时间是否在 "HH:mm-HH:mm" 内（含两端）；开始晚于结束时跨午夜 */
    private fun inTimeRange(param: String): Boolean {
        val m = Regex("""^\s*(\d{1,2}):(\d{2})\s*-\s*(\d{1,2}):(\d{2})\s*$""").find(param)
        if (m == null) { Logs.w("时间区间格式无效：$param"); return false }
        val (h1, m1, h2, m2) = m.destructured
        val start = h1.toInt() * 60 + m1.toInt()
        val end = h2.toInt() * 60 + m2.toInt()
        val c = Calendar.getInstance()
        val now = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE)
        return if (start <= end) now in start..end else now >= start || now <= end
    }

    /** 两边都是数字时按数值比较，否则按字符串（仅等于/不等于） */
    private fun compare(a: String, op: VarOp, b: String): Boolean {
        val x = a.toDoubleOrNull()
        val y = b.toDoubleOrNull()
        if (x != null && y != null) return when (op) {
            VarOp.EQ -> x == y; VarOp.NE -> x != y
            VarOp.GT -> x > y; VarOp.LT -> x < y
            VarOp.GE -> x >= y; VarOp.LE -> x <= y
        }
        return when (op) { VarOp.EQ -> a == b; VarOp.NE -> a != b; else -> false }
    }

    companion object {
        private val INSTANCE = TaskRunner()
        fun get(): TaskRunner = INSTANCE
    }
}
