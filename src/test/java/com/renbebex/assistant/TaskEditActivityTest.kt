/*
 * Robolectric tests that drive TaskEditActivity through its buttons, dialogs and node list, then
 * check what reaches TaskStore. Each test first stores a task with taskWith and then opens the
 * activity on that id with open. Node edits stay in memory until btnSaveTask or btnRunTask is
 * clicked, so checks against TaskStore follow one of those clicks. The latest and ok helpers idle
 * the main looper so dialogs and posted work exist before they are read. listeners is TaskRunner's
 * private listener list, read by reflection and cleared after every test.
 */
package com.renbebex.assistant

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renbebex.assistant.engine.TaskRunner
import com.renbebex.assistant.model.ConditionType
import com.renbebex.assistant.model.Node
import com.renbebex.assistant.model.NodeType
import com.renbebex.assistant.store.TaskStore
import com.renbebex.assistant.store.TemplateStore
import com.renbebex.assistant.util.Prefs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TaskEditActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Reads the private "listeners" field of the TaskRunner singleton by reflection so a test can
     * call a registered listener directly. runSavesFirst expects exactly one entry here.
     */
    private val listeners: MutableList<*> = TaskRunner::class.java.getDeclaredField("listeners")
        .apply { isAccessible = true }.get(TaskRunner.get()) as MutableList<*>

    /**
     * Clears the list after each test so listeners from earlier activities cannot break the
     * single() lookup in a later test.
     */
    @After
    fun tearDown() = listeners.clear()

    /**
     * setup() takes the activity through create, start and resume, so the task id in EXTRA_TASK_ID
     * has already been loaded when this returns.
     */
    private fun open(id: String): ActivityController<TaskEditActivity> =
        Robolectric.buildActivity(TaskEditActivity::class.java,
            Intent(app, TaskEditActivity::class.java).putExtra(TaskEditActivity.EXTRA_TASK_ID, id)).setup()

    /**
     * Node ids are "n1", "n2", … in the order of types. The task is saved so the activity can find
     * it by id.
     */
    private fun taskWith(vararg types: NodeType) = TaskStore.create("测试").apply {
        types.forEachIndexed { i, t -> nodes.add(Node(id = "n${i + 1}", type = t)) }
        TaskStore.save(this)
    }

    /**
     * Idles first because a dialog may be shown by posted work. Without that, getLatestAlertDialog
     * could return the previous dialog.
     */
    private fun latest(): AlertDialog { ShadowLooper.idleMainLooper(); return ShadowAlertDialog.getLatestAlertDialog() as AlertDialog }
    /**
     * The idle after the positive click lets dismissal and the node update run before the test
     * reads the result.
     */
    private fun ok(d: AlertDialog) { d.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); ShadowLooper.idleMainLooper() }
    /**
     * The !! makes a missing view fail the test at the lookup.
     */
    private fun <T : View> AlertDialog.v(id: Int): T = findViewById<T>(id)!!
    private fun AlertDialog.text(id: Int, s: String) = v<EditText>(id).setText(s)
    /**
     * Only VISIBLE counts as shown, so INVISIBLE and GONE both read as hidden.
     */
    private fun AlertDialog.shown(id: Int) = v<View>(id).visibility == View.VISIBLE

    /** 打开添加弹窗，点 opt 按钮，返回随后打开的参数弹窗 */
    private fun add(a: TaskEditActivity, opt: Int): AlertDialog {
        a.findViewById<Button>(R.id.btnAddNode)!!.performClick()
        // Picking an option closes the chooser and opens the parameter dialog, and latest() picks
        // that one up.
        latest().v<Button>(opt).performClick()
        return latest()
    }

    @Test
    fun editAndSave_unparsableNumberKeepsStored() {
        val t = taskWith()
        val a = open(t.id).get()
        // Opening a task records its id as the last one in Prefs.
        assertEquals(t.id, Prefs.lastTaskId)
        a.findViewById<EditText>(R.id.taskName)!!.setText("新名字")
        // "abc" does not parse, so the stored loop count is kept. For a new task it is 1, as the
        // assertion below shows.
        a.findViewById<EditText>(R.id.taskLoopCount)!!.setText("abc")
        a.findViewById<EditText>(R.id.taskLoopInterval)!!.setText("2500")
        a.findViewById<EditText>(R.id.taskSpeed)!!.setText("1.5")
        a.findViewById<Button>(R.id.btnSaveTask)!!.performClick()
        val s = TaskStore.get(t.id)!!
        // The values are compared as boxed objects, so the types must match too: Int 1, Long 2500L
        // and Double 1.5.
        assertEquals(listOf("新名字", 1, 2500L, 1.5), listOf(s.name, s.loopCount, s.loopIntervalMs, s.speed))

        // 未知 id：提示并关闭
        val gone = open("nope").get()
        // An unknown id shows a toast and finishes the activity instead of showing an empty
        // editor.
        assertTrue(gone.isFinishing)
        assertEquals("任务不存在", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun addEachKindThroughDialogs() {
        val t = taskWith()
        val a = open(t.id).get()
        val opts = listOf(R.id.optClickCoord, R.id.optClickImage, R.id.optSwipe, R.id.optDelay,
            R.id.optLoop, R.id.optLoopEnd, R.id.optGoto, R.id.optIf, R.id.optInput, R.id.optBack,
            R.id.optStop, R.id.optVar)
        // Each option is confirmed with OK. The order of opts matches the declaration order of
        // NodeType, which the check on node types relies on.
        for (o in opts) ok(add(a, o))
        a.findViewById<Button>(R.id.btnAddNode)!!.performClick()
        // optRenbeBex is clicked but not confirmed, and the title still counts 12 nodes, so this
        // click adds no node.
        latest().v<Button>(R.id.optRenbeBex).performClick()
        assertEquals("节点列表（12）", a.findViewById<TextView>(R.id.nodeListTitle)!!.text.toString())
        a.findViewById<Button>(R.id.btnSaveTask)!!.performClick()
        val nodes = TaskStore.get(t.id)!!.nodes
        assertEquals(NodeType.values().toList(), nodes.map { it.type })
        // Ids are handed out one after another from an empty task, so twelve additions give n1 to
        // n12.
        assertEquals((1..12).map { "n$it" }, nodes.map { it.id })
    }

    @Test
    fun paramDialogFillsWritesAndHidesByType() {
        // The default threshold is shown with two decimals, so 0.6 appears as "0.60".
        Prefs.matchThreshold = 0.6
        val bmp = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888)
        TemplateStore.save("甲", bmp, 0, 0)
        val tpl2 = TemplateStore.save("乙", bmp, 0, 0)
        val t = taskWith(NodeType.CLICK_COORD)
        val a = open(t.id).get()

        val img = add(a, R.id.optClickImage)
        assertEquals("0.60", img.v<EditText>(R.id.paramThreshold).text.toString())
        assertEquals(listOf(true, true, false, false, false), listOf(R.id.paramTemplate, R.id.paramRetry,
            R.id.paramX, R.id.paramRegion, R.id.paramLongPress).map { img.shown(it) })
        // Index 1 selects the second saved template, 乙 (tpl2), as the check on n[1].templateId
        // confirms.
        img.v<Spinner>(R.id.paramTemplate).setSelection(1)
        // An unparsable threshold keeps the value already in the field, so the node gets 0.6.
        img.text(R.id.paramThreshold, "x")
        ok(img)

        val go = add(a, R.id.optGoto)
        assertEquals(listOf(true, false), listOf(go.shown(R.id.paramTargetSelect), go.shown(R.id.paramTemplate)))
        // Per the assertion on n[2], index 1 of the target list maps to the existing node n1.
        go.v<Spinner>(R.id.paramTargetSelect).setSelection(1)
        ok(go)

        val cond = add(a, R.id.optIf)
        assertTrue(cond.shown(R.id.paramTemplate) && !cond.shown(R.id.paramTimeRange))
        // 变量比较：显示变量名/运算符/比较值
        cond.v<Spinner>(R.id.paramConditionType).setSelection(ConditionType.VARIABLE.ordinal)
        // Spinner selection reaches its listener through the looper, so the field visibility only
        // updates after this idle.
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(true, true, true, false, false), listOf(R.id.paramVarName, R.id.paramVarOp,
            R.id.paramVarValue, R.id.paramTimeRange, R.id.paramTemplate).map { cond.shown(it) })
        cond.v<Spinner>(R.id.paramConditionType).setSelection(ConditionType.TIME.ordinal)
        cond.text(R.id.paramTimeRange, "08:00-09:30")
        ok(cond)

        val v = add(a, R.id.optVar)
        assertEquals(listOf(true, true, false), listOf(R.id.paramVarName, R.id.paramVarValue2,
            R.id.paramVarOp).map { v.shown(it) })
        v.text(R.id.paramVarName, "cnt"); v.text(R.id.paramVarValue2, "5")
        ok(v)
        a.findViewById<Button>(R.id.btnSaveTask)!!.performClick()

        val n = TaskStore.get(t.id)!!.nodes
        // Index 0 is the CLICK_COORD node from taskWith. Indexes 1 to 4 are the image, goto,
        // condition and variable nodes in the order they were added.
        assertEquals(tpl2.id, n[1].templateId)
        assertEquals(0.6, n[1].threshold, 1e-6)
        // A newly added image click defaults to the "full" region mode.
        assertEquals("full", n[1].regionMode)
        assertEquals("n1", n[2].targetNodeId)
        assertEquals(listOf(ConditionType.TIME, "08:00-09:30"), listOf(n[3].conditionType, n[3].conditionParam))
        assertEquals(listOf("cnt", "5"), listOf(n[4].varName, n[4].varValue2))
    }

    @Test
    fun deleteNodeInMemoryThenDeleteTask() {
        val t = taskWith(NodeType.BACK, NodeType.STOP)
        val a = open(t.id).get()
        val list = a.findViewById<RecyclerView>(R.id.nodeList)!!
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // Tapping a row opens its parameter dialog with the node type spinner preset to that
        // node's ordinal, here STOP.
        assertEquals(NodeType.STOP.ordinal, latest().v<Spinner>(R.id.paramNodeType).selectedItemPosition)
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<Button>(R.id.btnDeleteNode).performClick()
        assertEquals("节点列表（1）", a.findViewById<TextView>(R.id.nodeListTitle)!!.text.toString())
        // Deleting only changes the in-memory list: the title shows 1 while the store still holds
        // 2 nodes.
        assertEquals(2, TaskStore.get(t.id)!!.nodes.size)

        a.findViewById<com.google.android.material.appbar.MaterialToolbar>(R.id.toolbar)!!
            .menu.performIdentifierAction(R.id.action_delete_task, 0)
        ok(latest())
        assertNull(TaskStore.get(t.id))
        assertTrue(a.isFinishing)
    }

    @Test
    fun runSavesFirst_flashesRunningNode() {
        val t = taskWith(NodeType.BACK)
        val a = open(t.id).get()
        a.findViewById<EditText>(R.id.taskName)!!.setText("跑")
        a.findViewById<Button>(R.id.btnRunTask)!!.performClick()
        // Run saves the edited fields before it tries to start, so the new name is stored even
        // though the run fails.
        assertEquals("跑", TaskStore.get(t.id)!!.name)
        // 无障碍服务未连接：运行没开始，不回放
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("无法运行"))
        // orEmpty covers a missing ledger directory, where listFiles returns null.
        val ledger = File(app.filesDir, "ledger").listFiles().orEmpty().joinToString { it.readText() }
        assertTrue(!ledger.contains("\"replay\""))

        val row = a.findViewById<RecyclerView>(R.id.nodeList)!!.findViewHolderForAdapterPosition(0)!!.itemView
        (listeners.single() as TaskRunner.Listener).onNodeStart(t, 0)
        assertEquals(R.drawable.bg_card_flash, shadowOf(row.background).createdFromResId)
        // Advancing the looper by Prefs.runFlashMs runs the delayed reset, which brings back the
        // normal bg_card background.
        ShadowLooper.idleMainLooper(Prefs.runFlashMs, java.util.concurrent.TimeUnit.MILLISECONDS)
        assertEquals(R.drawable.bg_card, shadowOf(row.background).createdFromResId)
    }

    @Test
    fun recordRefusedWithoutOverlayElseReloadsOnResume() {
        val t = taskWith(NodeType.BACK)
        val c = open(t.id)
        // 无悬浮窗权限：不录制（否则没有面板可停止），提示授权
        c.get().findViewById<Button>(R.id.btnStartRecord)!!.performClick()
        // Without overlay permission, recording does not start and the overlay permission hint is
        // shown as a toast.
        assertFalse(com.renbebex.assistant.record.Recorder.isRecordingNow())
        assertEquals(app.getString(R.string.permission_overlay_hint), ShadowToast.getTextOfLatestToast())
        ShadowSettings.setCanDrawOverlays(true)
        c.get().findViewById<Button>(R.id.btnStartRecord)!!.performClick()
        assertTrue(com.renbebex.assistant.record.Recorder.isRecordingNow())
        // Pausing before the recording is saved means the later resume picks up the nodes written
        // to the store.
        c.pause()
        // 悬浮面板停录后把步骤存为节点
        com.renbebex.assistant.record.Recorder.stop()
        // Saves one recorded CLICK step for the task straight into storage, outside the activity.
        com.renbebex.assistant.floatui.FloatPanelService.saveRecording(t.id,
            listOf(com.renbebex.assistant.record.Recorder.RecordStep(com.renbebex.assistant.record.Recorder.StepType.CLICK, 5, 6, 0, 0, 0)))
        c.resume()
        val a = c.get()
        // After resume the list holds the original BACK node plus the recorded click, and saving
        // keeps both.
        assertEquals("节点列表（2）", a.findViewById<TextView>(R.id.nodeListTitle)!!.text.toString())
        a.findViewById<Button>(R.id.btnSaveTask)!!.performClick()
        assertEquals(2, TaskStore.get(t.id)!!.nodes.size)
    }
}
