/*
 * Robolectric tests of MainActivity. They cover the privacy consent dialog that gates the task
 * list, the permission rows with their settings intents, and the capture error row and float
 * toggle. They also cover task list search, the new-task and navigation buttons, recording without
 * overlay permission, and the "run" intent with and without a connected accessibility service. The
 * helpers rowsOf and resetStartScreen lay out a RecyclerView and reset shared static state.
 * tearDown also clears the pending run id, because Prefs values outlive each test.
 */
package com.renbebex.assistant

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.TextView
import com.renbebex.assistant.capture.ScreenCapture
import com.renbebex.assistant.engine.TaskRunner
import com.renbebex.assistant.model.Node
import com.renbebex.assistant.model.NodeType
import com.renbebex.assistant.service.AssistantAccessibilityService
import com.renbebex.assistant.store.TaskStore
import com.renbebex.assistant.util.Prefs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

/** 列表按 1080x1920 排版后的各行 */
internal fun rowsOf(rv: androidx.recyclerview.widget.RecyclerView): List<View> {
    // In a test the list is not laid out by a window, so it has no row views until it is measured
    // and laid out by hand.
    rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
    rv.layout(0, 0, 1080, 1920)
    // Only rows that fit in 1920 px become children, so a long list would be cut off here.
    return (0 until rv.childCount).map { rv.getChildAt(it) }
}

/** 截屏状态与主界面用到的 Prefs 复位（Prefs 的 SharedPreferences 在同一类的测试间保留） */
internal fun resetStartScreen() {
    // Puts ScreenCapture's static state back to empty so one test's grant or error does not show
    // in the next.
    ScreenCapture.release()
    ScreenCapture.width = 0; ScreenCapture.height = 0
    ScreenCapture.lastError = null
    ScreenCapture.onPermissionChanged = null
    // With consent false the next launch shows the consent dialog; float is set back on because
    // permissionRows expects "已开启" at start.
    Prefs.privacyAccepted = false
    Prefs.floatEnabled = true
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @After
    fun tearDown() {
        resetStartScreen()
        // A stored pending id would be started by the next onServiceConnected, so it must not
        // outlive runAction.
        Prefs.pendingRunTaskId = ""
    }

    /**
     * setup() takes the activity through create, start and resume.
     */
    private fun launch(intent: Intent? = null) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    private fun str(id: Int) = RuntimeEnvironment.getApplication().getString(id)

    private fun rows(a: MainActivity): List<View> = rowsOf(a.findViewById(R.id.taskList)!!)

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id)!!.text.toString()

    @Test
    fun consentGatesTheScreen() {
        TaskStore.create("签到")
        val a = launch().get()
        val dlg = ShadowAlertDialog.getLatestAlertDialog()!!
        // Not cancelable, so back or an outside tap cannot close the dialog without a choice.
        assertFalse(shadowOf(dlg).isCancelable)
        // The task list stays empty while consent is pending, even though a task exists.
        assertTrue(rows(a).isEmpty())
        dlg.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        // Idling runs the work queued on the main looper by the click before the list is checked.
        ShadowLooper.idleMainLooper()
        assertTrue(Prefs.privacyAccepted)
        assertEquals(listOf("签到"), rows(a).map { text(it, R.id.taskName) })

        // The second launch resets consent; declining finishes the activity and leaves the flag
        // false.
        Prefs.privacyAccepted = false
        val b = launch().get()
        ShadowAlertDialog.getLatestAlertDialog()!!.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(b.isFinishing)
        assertFalse(Prefs.privacyAccepted)
    }

    @Test
    fun permissionRows() {
        Prefs.privacyAccepted = true
        val c = launch()
        val a = c.get()
        val sa = shadowOf(a)
        val overlay = a.findViewById<TextView>(R.id.permOverlayText)!!
        // Checked with startsWith because the row carries more text after the label while the
        // permission is off.
        assertTrue(overlay.text.startsWith(str(R.string.permission_overlay)))
        ShadowSettings.setCanDrawOverlays(true)
        // Pause and resume make the activity read the permission again; the row then shows the
        // granted text.
        c.pause().resume()
        assertEquals(str(R.string.permission_overlay_on), overlay.text.toString())
        assertTrue(a.findViewById<TextView>(R.id.permAccessibilityText)!!.text.startsWith(str(R.string.permission_accessibility)))

        a.findViewById<View>(R.id.btnAccessibility)!!.performClick()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, sa.nextStartedActivity.action)
        a.findViewById<View>(R.id.btnOverlay)!!.performClick()
        val ov = sa.nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ov.action)
        // The overlay settings screen is opened for this package through a package: URI.
        assertEquals("package:${a.packageName}", ov.dataString)

        // 截屏：用户取消授权 → 错误行显示 lastError
        val err = a.findViewById<TextView>(R.id.permCaptureError)!!
        assertEquals(View.GONE, err.visibility)
        a.findViewById<View>(R.id.btnCapture)!!.performClick()
        val req = sa.nextStartedActivityForResult
        // The capture button asks for the system's capture consent with REQ_CAPTURE as the request
        // code.
        assertEquals(ScreenCapture.REQ_CAPTURE, req.requestCode)
        // Feeding back RESULT_CANCELED makes ScreenCapture record lastError, which the error row
        // then shows verbatim.
        sa.receiveResult(req.intent, Activity.RESULT_CANCELED, null)
        assertEquals(View.VISIBLE, err.visibility)
        assertEquals(ScreenCapture.lastError, err.text.toString())
        assertTrue(a.findViewById<TextView>(R.id.permCaptureText)!!.text.startsWith(str(R.string.permission_capture)))

        // 悬浮球开关
        val floatText = a.findViewById<TextView>(R.id.permFloatText)!!
        // The starting state comes from resetStartScreen setting floatEnabled to true.
        assertEquals("悬浮球：已开启", floatText.text.toString())
        a.findViewById<View>(R.id.btnFloatToggle)!!.performClick()
        assertFalse(Prefs.floatEnabled)
        assertEquals("悬浮球：未开启", floatText.text.toString())
    }

    @Test
    fun listAndSearch() {
        Prefs.privacyAccepted = true
        val t = TaskStore.create("早上签到")
        // Two nodes and loopCount 3 give the meta line "2 个节点 · 循环 3 次".
        t.loopCount = 3
        t.nodes.add(Node("n1", NodeType.CLICK_COORD))
        t.nodes.add(Node("n2", NodeType.BACK))
        TaskStore.save(t)
        TaskStore.create("晚上打卡")
        val a = launch().get()
        val hint = a.findViewById<View>(R.id.emptyHint)!!
        assertEquals(2, rows(a).size)
        assertEquals(View.GONE, hint.visibility)

        val search = a.findViewById<TextView>(R.id.taskSearch)!!
        // The filter applies as the text changes; "签到" matches only "早上签到".
        search.text = "签到"
        val r = rows(a).single()
        assertEquals("早上签到", text(r, R.id.taskName))
        assertEquals("2 个节点 · 循环 3 次", text(r, R.id.taskMeta))
        // A task that is not running shows an empty status.
        assertEquals("", text(r, R.id.taskStatus))
        r.performClick()
        // Tapping a row opens the editor with that task's id.
        assertEquals(t.id, shadowOf(a).nextStartedActivity.getStringExtra(TaskEditActivity.EXTRA_TASK_ID))

        search.text = "没有"
        assertTrue(rows(a).isEmpty())
        // With no match the empty hint shows.
        assertEquals(View.VISIBLE, hint.visibility)
    }

    @Test
    fun newTaskAndEntries() {
        Prefs.privacyAccepted = true
        val a = launch().get()
        val sa = shadowOf(a)
        a.findViewById<View>(R.id.fabNewTask)!!.performClick()
        val open = sa.nextStartedActivity
        assertEquals(TaskEditActivity::class.java.name, open.component!!.className)
        // The FAB saves a new task before opening the editor, so the id in the intent already
        // resolves.
        val made = TaskStore.get(open.getStringExtra(TaskEditActivity.EXTRA_TASK_ID)!!)
        assertNotNull(made)
        assertTrue(made!!.name.startsWith("新任务"))

        for ((btn, cls) in listOf(R.id.btnTemplates to TemplateActivity::class.java,
                R.id.btnSchedules to SchedulesActivity::class.java, R.id.btnSettings to SettingsActivity::class.java)) {
            a.findViewById<View>(btn)!!.performClick()
            assertEquals(cls.name, sa.nextStartedActivity.component!!.className)
        }
        // 无悬浮窗权限时录制不开始，提示授权
        a.findViewById<View>(R.id.btnRecord)!!.performClick()
        // Both the recorder state and the toast are checked, so a recording that started anyway
        // would fail the test.
        assertFalse(com.renbebex.assistant.record.Recorder.isRecordingNow())
        assertEquals(a.getString(R.string.permission_overlay_hint), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun runAction() {
        Prefs.privacyAccepted = true
        // 任务不存在：不运行，不记待执行
        launch(Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).setAction("run").putExtra("task", "nope"))
        assertEquals("任务不存在，无法运行", ShadowToast.getTextOfLatestToast())
        assertEquals("", Prefs.pendingRunTaskId)

        // 服务未连接：经 onNewIntent 到达，id 记入 pendingRunTaskId
        val t = TaskStore.create("定时任务")
        val c = launch()
        // The second intent reaches a live activity through onNewIntent. With no service instance,
        // the id is stored for onServiceConnected to start.
        c.newIntent(Intent("run").putExtra("task", t.id))
        assertEquals(t.id, Prefs.pendingRunTaskId)
    }

    @Test
    fun runActionWithServiceConnected() {
        Prefs.privacyAccepted = true
        val t = TaskStore.create("长任务")
        // A 60 s delay keeps the runner busy while the assertions run.
        t.nodes.add(Node("d", NodeType.DELAY).apply { delayMs = 60_000 })
        TaskStore.save(t)
        val svc = Robolectric.buildService(AssistantAccessibilityService::class.java).create()
        // onServiceConnected is protected, so it is called reflectively; it publishes instance
        // before the activity launches.
        ReflectionHelpers.callInstanceMethod<Unit>(svc.get(), "onServiceConnected")
        try {
            val a = launch(Intent("run").putExtra("task", t.id)).get()
            // With the service present the task starts at once, and no pending id is stored.
            assertEquals(t.id, TaskRunner.get().currentTask?.id)
            assertTrue(TaskRunner.get().isRunning)
            // The looper is idled before the row's status text is read.
            ShadowLooper.idleMainLooper()
            assertEquals(str(R.string.task_running), text(rows(a).single(), R.id.taskStatus))
            assertEquals("", Prefs.pendingRunTaskId)
        } finally {
            // Stop, then poll up to 400 × 5 ms = 2 s for the runner to finish. destroy() then
            // clears instance, so the next test starts with no running task and no service.
            TaskRunner.get().stop()
            repeat(400) { if (TaskRunner.get().isRunning) Thread.sleep(5) }
            svc.destroy()
        }
    }
}
