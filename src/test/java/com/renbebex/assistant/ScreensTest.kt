/*
 * Robolectric tests of the schedule, settings and template crop screens. Schedules are tested for
 * add, edit and delete with their alarms, bad time input, an unreadable schedules file, and help.
 * Alarms are fired through ScheduleManager to show once schedules being disabled, daily ones
 * re-armed, and MainActivity opened with a run intent. Settings are tested for preference fields
 * and switches, log viewing and clearing, the battery intent, and export then import through
 * Download. Cropping is tested for selection mapping and the saved template. Small helpers fetch
 * the latest dialog and toast, and press a dialog button then idle the main looper.
 */
package com.renbebex.assistant

import android.app.AlarmManager
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.switchmaterial.SwitchMaterial
import com.renbebex.assistant.model.Node
import com.renbebex.assistant.model.NodeType
import com.renbebex.assistant.store.ScheduleManager
import com.renbebex.assistant.store.ScheduleStore
import com.renbebex.assistant.store.ScheduledTask
import com.renbebex.assistant.store.TaskStore
import com.renbebex.assistant.store.TemplateStore
import com.renbebex.assistant.util.Logs
import com.renbebex.assistant.util.Prefs
import java.io.File
import java.util.Calendar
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScreensTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The shadowed AlarmManager lets tests list scheduled alarms and fire them.
     */
    private val alarms get() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)

    private fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()
    private fun press(d: AlertDialog, which: Int = AlertDialog.BUTTON_POSITIVE) {
        // Idling after the click runs whatever the button queued on the main looper before
        // anything is asserted.
        d.getButton(which).performClick(); ShadowLooper.idleMainLooper()
    }
    private fun toast() = ShadowToast.getTextOfLatestToast()
    /**
     * The minute of a wall-clock time, used to tell the 6:00 and 6:01 alarms apart.
     */
    private fun minute(ms: Long) = Calendar.getInstance().apply { timeInMillis = ms }.get(Calendar.MINUTE)

    @Test
    fun schedulesAddEditDeleteAndHelp() {
        val a = Robolectric.buildActivity(SchedulesActivity::class.java).setup().get()
        a.findViewById<View>(R.id.btnAddSchedule)!!.performClick()
        assertEquals("没有可调度的任务，请先创建任务", toast())
        // With no tasks the add button only toasts, and no dialog opens.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        val task = TaskStore.create("签到")
        fun fill(time: String, mode: Int) {
            val d = dialog()
            d.findViewById<EditText>(R.id.schedTime).setText(time)
            d.findViewById<RadioGroup>(R.id.schedModeGroup).check(mode)
            press(d)
        }
        a.findViewById<View>(R.id.btnAddSchedule)!!.performClick()
        // Hour 25 is rejected: nothing is stored and no alarm is set.
        fill("25:00", R.id.schedDaily)
        assertEquals("时间格式错误，请输入 HH:mm", toast())
        assertTrue(ScheduleStore.list().isEmpty())
        assertTrue(alarms.scheduledAlarms.isEmpty())

        a.findViewById<View>(R.id.btnAddSchedule)!!.performClick()
        // "7:5" is accepted and shown zero-padded as 07:05.
        fill("7:5", R.id.schedDaily)
        assertEquals("已创建：签到 每天 07:05", toast())
        val st = ScheduleStore.list().single()
        assertEquals(listOf(task.id, 7, 5, "daily"), listOf(st.taskId, st.hour, st.minute, st.mode))
        val at = Calendar.getInstance().apply { timeInMillis = alarms.scheduledAlarms.single().triggerAtTime }
        assertEquals(7 to 5, at.get(Calendar.HOUR_OF_DAY) to at.get(Calendar.MINUTE))
        // The alarm is set for the next 07:05, so it lies within one day ahead.
        assertTrue(at.timeInMillis - System.currentTimeMillis() in 1..86_400_000L)

        val list = a.findViewById<RecyclerView>(R.id.scheduleList)!!
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        // The list is laid out by hand so that its rows exist.
        list.layout(0, 0, 480, 800)
        val row = list.getChildAt(0)
        assertEquals("07:05", row.findViewById<TextView>(R.id.schedTime).text.toString())
        assertEquals("每天重复", row.findViewById<TextView>(R.id.schedMode).text.toString())
        // Tapping a row opens the edit dialog pre-filled with that schedule's time.
        row.performClick()
        assertEquals("编辑定时任务", shadowOf(dialog()).title)
        assertEquals("07:05", dialog().findViewById<EditText>(R.id.schedTime).text.toString())
        fill("08:30", R.id.schedOnce)
        assertEquals("已更新：签到 一次性 08:30", toast())
        val edited = ScheduleStore.list().single()
        // Editing keeps the same id and changes the time and mode.
        assertEquals(listOf(st.id, 8, 30, "once"), listOf(edited.id, edited.hour, edited.minute, edited.mode))
        // Still one alarm, so the edit replaced the old alarm rather than adding one.
        assertEquals(1, alarms.scheduledAlarms.size)

        // A fresh layout rebinds the row after the edit, before its delete button is used.
        list.layout(0, 0, 480, 800)
        list.getChildAt(0).findViewById<Button>(R.id.btnSchedDelete).performClick()
        // Confirming the delete dialog removes the schedule and cancels its alarm.
        press(dialog())
        assertEquals("已删除", toast())
        assertTrue(ScheduleStore.list().isEmpty())
        assertTrue(alarms.scheduledAlarms.isEmpty())

        // 定时文件读不出时保存失败并提示：文件原样保留，不设闹钟
        val damaged = File(app.filesDir, "schedules/schedules.json").apply { writeText("[{\"id\":") }
        a.findViewById<View>(R.id.btnAddSchedule)!!.performClick()
        fill("09:00", R.id.schedDaily)
        assertEquals("保存失败", toast())
        // The unreadable file is kept byte for byte rather than overwritten.
        assertEquals("[{\"id\":", damaged.readText())
        assertTrue(alarms.scheduledAlarms.isEmpty())

        a.findViewById<View>(R.id.btnScheduleHelp)!!.performClick()
        assertEquals("定时任务说明", shadowOf(dialog()).title)
    }

    @Test
    fun firedAlarmRearmsOrDisablesAndOpensRun() {
        val task = TaskStore.create("打卡")
        // upsert with an empty id stores the schedule, sets its alarm and returns it with an
        // assigned id.
        val once = ScheduleManager.upsert(app, ScheduledTask("", task.id, task.name, 6, 0, "once"))!!
        val daily = ScheduleManager.upsert(app, ScheduledTask("", task.id, task.name, 6, 1, "daily"))!!
        assertEquals(2, alarms.scheduledAlarms.size)

        // Fires the 6:00 once-alarm, found by its minute.
        alarms.fireAlarm(alarms.scheduledAlarms.first { minute(it.triggerAtTime) == 0 })
        ShadowLooper.idleMainLooper()
        // A once schedule is disabled after it fires.
        assertFalse(ScheduleStore.get(once.id)!!.enabled)
        assertEquals(once.id, Prefs.lastScheduleTrigger)
        // 最近执行 / 结果写回该定时，另一条仍为空
        val shown = ScheduleStore.get(once.id)!!
        assertTrue(shown.lastRun.matches(Regex("\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d")))
        // lastResult writes the hour unpadded and the minute padded, as in "6:00".
        assertEquals("started@6:00" to "", shown.lastResult to ScheduleStore.get(daily.id)!!.lastResult)
        val run = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, run.component!!.className)
        // The fired alarm opens MainActivity with the same "run" action and "task" extra that
        // MainActivityTest drives.
        assertEquals("run" to task.id, run.action to run.getStringExtra("task"))
        // One alarm remains: the fired once-alarm is not set again.
        assertEquals(1, alarms.scheduledAlarms.size)

        alarms.fireAlarm(alarms.scheduledAlarms.single())
        ShadowLooper.idleMainLooper()
        // A daily schedule stays enabled and is re-armed, so one alarm is still pending.
        assertTrue(ScheduleStore.get(daily.id)!!.enabled)
        assertEquals("started@6:01", ScheduleStore.get(daily.id)!!.lastResult)
        assertEquals(daily.id, Prefs.lastScheduleTrigger)
        assertEquals("run", shadowOf(app).nextStartedActivity.action)
        assertEquals(1, alarms.scheduledAlarms.size)
    }

    @Test
    fun settingsChangePrefsShowAndClearLogAskBattery() {
        Prefs.matchThreshold = 0.57
        val a = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val bar = a.findViewById<SeekBar>(R.id.thresholdBar)!!
        // The bar shows the threshold times 100: 0.57 reads as 57.
        assertEquals(57, bar.progress)
        val l = shadowOf(bar).onSeekBarChangeListener
        l.onProgressChanged(bar, 40, false)
        // A change with fromUser false leaves the preference alone.
        assertEquals(0.57, Prefs.matchThreshold, 1e-6)
        l.onProgressChanged(bar, 85, true)
        assertEquals(0.85, Prefs.matchThreshold, 1e-6)
        // A user change to 85 stores 0.85 and shows it with two decimals.
        assertEquals("0.85", a.findViewById<TextView>(R.id.thresholdValue)!!.text.toString())

        fun field(id: Int, v: String) {
            val e = a.findViewById<EditText>(id)!!
            // Values are committed when the field loses focus, so that event is fired by hand.
            e.setText(v); e.onFocusChangeListener.onFocusChange(e, false)
        }
        field(R.id.replayFlashInterval, "1200"); field(R.id.replayNodeHold, "abc")
        field(R.id.runFlashMs, "5000"); field(R.id.jitterMax, "35")
        // 1200 is kept; "abc" leaves 800; 5000 ends as 1000.
        assertEquals(listOf(1200L, 800L, 1000L), listOf(Prefs.replayFlashIntervalMs, Prefs.replayNodeHoldMs, Prefs.runFlashMs))
        // 35 ends as 20.
        assertEquals(20, Prefs.clickJitterMax)
        a.findViewById<SwitchMaterial>(R.id.switchSmartCapture)!!.performClick()
        // The smart-capture switch starts on, so one click turns it off.
        assertFalse(Prefs.recordSmartCapture)
        val pkg = a.findViewById<SwitchMaterial>(R.id.switchPkgMatch)!!
        assertTrue(pkg.isChecked)
        pkg.performClick()
        // The package-match switch shows checked while ignorePkgMismatch is false; clicking it
        // sets that flag to true.
        assertTrue(Prefs.ignorePkgMismatch)

        Logs.i("设置页日志行")
        // The log file is written asynchronously, so the test polls until the line appears.
        waitFor { File(app.filesDir, "logs/run.log").let { it.exists() && it.readText().contains("设置页日志行") } }
        a.findViewById<View>(R.id.btnViewLog)!!.performClick()
        // The log dialog's custom view holds the text as its first child.
        val shown = (shadowOf(dialog()).view as ViewGroup).getChildAt(0) as TextView
        assertTrue(shown.text.contains("[I] 设置页日志行"))
        a.findViewById<View>(R.id.btnClearLog)!!.performClick()
        assertEquals("已清空", toast())
        // Clearing removes the file asynchronously; once it is gone, readLog returns the
        // placeholder text.
        waitFor { !File(app.filesDir, "logs/run.log").exists() }
        assertEquals("（暂无日志）", Logs.readLog())

        a.findViewById<View>(R.id.btnBattery)!!.performClick()
        val ask = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, ask.action)
        // The battery button asks to ignore battery optimizations for this package.
        assertEquals("package:${app.packageName}", ask.dataString)
    }

    @Test
    fun exportThenImportThroughDownloads() {
        val t = TaskStore.create("导出任务")
        t.nodes.add(Node("n1", NodeType.CLICK_COORD, x = 10, y = 20)); TaskStore.save(t)
        // A red 40x30 template, so the restored pixels can be checked by colour.
        val tpl = TemplateStore.save("红块", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }, 20, 15)
        val a = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        a.findViewById<View>(R.id.btnExportAll)!!.performClick()
        assertEquals("已导出到 Download/renbebex_export", toast())

        TaskStore.delete(t.id); TemplateStore.delete(tpl.id)
        // Both originals are deleted and a new template is added, so the import must merge with an
        // index that already has an entry.
        val later = TemplateStore.save("导出后", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), 0, 0)
        a.findViewById<View>(R.id.btnImport)!!.performClick()
        // 模板索引 index.json 回到模板目录（不按任务解析），与本机索引按 id 合并
        assertEquals("导入 1 个任务", shadowOf(dialog()).message.toString())
        assertEquals(t.nodes, TaskStore.get(t.id)!!.nodes)
        // The local template stays first, and the restored one follows it.
        assertEquals(listOf(later, tpl), TemplateStore.list())
        // The image file comes back as well as the index entry.
        assertEquals(Color.RED, TemplateStore.loadBitmap(TemplateStore.get(tpl.id)!!)!!.getPixel(0, 0))
    }

    @Test
    fun cropSelectionSavesTemplateOrIsRefused() {
        val png = File(app.cacheDir, "shot.png")
        val img = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888)
        // A gradient in which each pixel's colour depends on its position, so the crop origin can
        // be checked.
        for (y in 0 until 200) for (x in 0 until 100) img.setPixel(x, y, Color.rgb(x * 2, y, (x * y) % 256))
        png.outputStream().use { img.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val a = Robolectric.buildActivity(TemplateCropActivity::class.java,
            Intent(app, TemplateCropActivity::class.java).putExtra(TemplateCropActivity.EXTRA_IMAGE_PATH, png.path)).setup().get()
        // The content root is measured and laid out at 400x800 so the crop view gets a size.
        val root = a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
        val crop = a.findViewById<View>(R.id.cropView)!!
        fun drag(x1: Float, y1: Float, x2: Float, y2: Float) {
            root.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
            root.layout(0, 0, 400, 800)
            val t = SystemClock.uptimeMillis()
            // Down, move and up share one timestamp, making a single drag.
            for ((act, x, y) in listOf(Triple(MotionEvent.ACTION_DOWN, x1, y1), Triple(MotionEvent.ACTION_MOVE, x2, y2), Triple(MotionEvent.ACTION_UP, x2, y2)))
                crop.dispatchTouchEvent(MotionEvent.obtain(t, t, act, x, y, 0))
        }
        // 图 100x200 铺在 400x800 的视图上：4 个视图像素 = 1 个图片像素
        drag(40f, 80f, 52f, 92f)
        a.findViewById<View>(R.id.btnSaveTemplate)!!.performClick()
        assertEquals("框选区域太小", toast())
        // (40,80) to (240,480) in the view maps to (10,20) to (60,120) in the image, a 50x100 box.
        drag(40f, 80f, 240f, 480f)
        assertEquals("(10,20) (60,120)  50x100", a.findViewById<TextView>(R.id.cropCoords)!!.text.toString())
        a.findViewById<EditText>(R.id.templateName)!!.setText("签到按钮")
        a.findViewById<View>(R.id.btnSaveTemplate)!!.performClick()
        assertEquals("模板已保存: 签到按钮", toast())
        assertTrue(a.isFinishing)
        val t = TemplateStore.list().single()
        // 50x100 is under 720 px, so it is stored unscaled; the offsets are half the size, 25 and
        // 50.
        assertEquals(listOf(50, 100, 25, 50), listOf(t.width, t.height, t.offsetX, t.offsetY))
        // The template's first pixel is the image pixel at the crop origin (10,20).
        assertEquals(img.getPixel(10, 20), TemplateStore.loadBitmap(t)!!.getPixel(0, 0))

        // The same path now holds text, so decoding fails; the activity toasts and finishes.
        png.writeText("不是图片")
        val bad = Robolectric.buildActivity(TemplateCropActivity::class.java,
            Intent(app, TemplateCropActivity::class.java).putExtra(TemplateCropActivity.EXTRA_IMAGE_PATH, png.path)).setup().get()
        assertEquals("截图加载失败，请重试", toast())
        assertTrue(bad.isFinishing)
    }

    private fun waitFor(cond: () -> Boolean) {
        // Polls up to 100 × 20 ms, about 2 s, then asserts once more so a timeout fails the test.
        repeat(100) { if (cond()) return; Thread.sleep(20) }
        assertTrue(cond())
    }
}
