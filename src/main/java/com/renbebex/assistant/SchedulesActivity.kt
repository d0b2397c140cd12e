/*
 * Lists the saved schedules in a RecyclerView and lets the user create, edit and delete them
 * through dialogs. The list is read from ScheduleStore into `items` by `refresh`, and the adapter
 * draws each row from that list. Saving and deleting go through ScheduleManager, then write a
 * Ledger entry and call `refresh` so the list matches the store again. `onCreate` wires the views,
 * fills the list and then calls `ScheduleManager.restoreAll`.
 */
package com.renbebex.assistant

import android.app.AlertDialog
import android.os.Bundle
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renbebex.assistant.databinding.ActivitySchedulesBinding
import com.renbebex.assistant.store.ScheduleManager
import com.renbebex.assistant.store.ScheduleStore
import com.renbebex.assistant.store.ScheduledTask
import com.renbebex.assistant.store.TaskStore
import com.renbebex.assistant.util.Ledger

class SchedulesActivity : AppCompatActivity() {

    private lateinit var binding: ActivitySchedulesBinding
    /**
     * Only `refresh` changes this list, and it always calls `notifyDataSetChanged` afterwards, so
     * the adapter never reads a list it has not been told about.
     */
    private val items = mutableListOf<ScheduledTask>()
    private val adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // Inflating with `attachToRoot` false lets the row take layout params from the parent
            // while RecyclerView attaches it itself.
            val v = layoutInflater.inflate(R.layout.item_schedule, parent, false)
            return object : RecyclerView.ViewHolder(v) {}
        }

        override fun getItemCount(): Int = items.size

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val t = items[position]
            val v = holder.itemView
            v.findViewById<TextView>(R.id.schedName).text = t.taskName
            v.findViewById<TextView>(R.id.schedTime).text = "%02d:%02d".format(t.hour, t.minute)
            // Any mode other than "daily" is shown as one-time.
            v.findViewById<TextView>(R.id.schedMode).text = if (t.mode == "daily") "每天重复" else "仅一次"
            v.findViewById<TextView>(R.id.schedState).text = if (t.enabled) "● 启用中" else "○ 已完成/已停用"
            // An empty last run or last result is shown as a dash.
            v.findViewById<TextView>(R.id.schedLast).text =
                "最近执行：${if (t.lastRun.isEmpty()) "—" else t.lastRun}　结果：${if (t.lastResult.isNotEmpty()) t.lastResult else "—"}"
            // This listener is set again on every bind, so a recycled row always deletes the
            // schedule it currently shows, not an earlier one.
            v.findViewById<Button>(R.id.btnSchedDelete).setOnClickListener {
                AlertDialog.Builder(this@SchedulesActivity)
                    .setTitle("删除定时任务")
                    .setMessage("删除「${t.taskName} ${"%02d:%02d".format(t.hour, t.minute)}」？删除后不再触发。")
                    .setPositiveButton("删除") { _, _ ->
                        ScheduleManager.remove(this@SchedulesActivity, t.id)
                        // The detail field records the schedule's own id, while the second
                        // argument is the task it runs.
                        Ledger.log("schedule_delete", t.taskId, 0, t.id)
                        // The whole list is reloaded from the store rather than just removing this
                        // row.
                        refresh()
                        Toast.makeText(this@SchedulesActivity, "已删除", Toast.LENGTH_SHORT).show()
                    }.setNegativeButton("取消", null).show()
            }
            // A tap and a long press both open the edit dialog for this row's schedule.
            v.setOnClickListener { showEditDialog(t) }
            v.setOnLongClickListener { showEditDialog(t); true }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySchedulesBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.scheduleList.layoutManager = LinearLayoutManager(this)
        binding.scheduleList.adapter = adapter
        binding.btnAddSchedule.setOnClickListener { showEditDialog(null) }
        binding.btnScheduleHelp.setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle("定时任务说明")
                .setMessage(
                    "· 支持两种模式：仅一次（到点运行后自动完成）、每天重复（每天同一时刻运行）\n" +
                    "· 同一时刻可管理多个任务，互不影响\n" +
                    "· 触发后自动运行所选任务；运行记录可在台账（files/ledger）查询\n" +
                    "· 修改：点击列表项；删除：点删除按钮\n" +
                    "· 需保持 App 已安装；建议开启悬浮球服务与忽略电池优化保证准时触发"
                ).setPositiveButton("知道了", null).show()
        }
        // The stored schedules are shown first, then `restoreAll` is called.
        refresh()
        ScheduleManager.restoreAll(this)
    }

    private fun refresh() {
        items.clear(); items.addAll(ScheduleStore.list())
        adapter.notifyDataSetChanged()
    }

    /**
     * A null `existing` means a new schedule; otherwise the dialog is filled from it and keeps its
     * id.
     */
    private fun showEditDialog(existing: ScheduledTask?) {
        val tasks = TaskStore.list()
        // Returning here also keeps `names.size - 1` at zero or above for the clamping below.
        if (tasks.isEmpty()) {
            Toast.makeText(this, "没有可调度的任务，请先创建任务", Toast.LENGTH_SHORT).show()
            return
        }
        val names = tasks.map { it.name }.toTypedArray()
        val ids = tasks.map { it.id }.toTypedArray()
        val view = layoutInflater.inflate(R.layout.dialog_schedule_edit, null)
        val sp = view.findViewById<Spinner>(R.id.schedTask)
        sp.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, names)
        val etTime = view.findViewById<EditText>(R.id.schedTime)
        val rgMode = view.findViewById<RadioGroup>(R.id.schedModeGroup)
        var selTask = 0
        // If the schedule's task is no longer in TaskStore, `indexOfFirst` gives -1, which is
        // clamped to 0, so the first task is preselected.
        if (existing != null) selTask = tasks.indexOfFirst { it.id == existing.taskId }.coerceAtLeast(0)
        sp.setSelection(selTask.coerceAtMost(names.size - 1))
        // New schedules default to 09:00.
        etTime.setText(if (existing == null) "%02d:%02d".format(9, 0) else "%02d:%02d".format(existing.hour, existing.minute))
        // With `existing` null the mode is null, so "once" is checked.
        rgMode.check(if (existing?.mode == "daily") R.id.schedDaily else R.id.schedOnce)
        AlertDialog.Builder(this)
            .setTitle(if (existing == null) "新增定时任务" else "编辑定时任务")
            .setView(view)
            .setPositiveButton("保存") { _, _ ->
                val i = sp.selectedItemPosition.coerceIn(0, ids.size - 1)
                // `i` was clamped to the valid range, so indexing `ids` and `names` cannot go out
                // of bounds.
                val taskId = ids[i]
                val taskName = names[i]
                // Only the first two parts are read. For example, "7:5" gives 7 and 5, "9:30:15"
                // is saved as 9:30, and "0930" has no minute, so it is rejected.
                val parts = etTime.text.toString().trim().split(":")
                val h = parts.getOrNull(0)?.toIntOrNull()
                val m = parts.getOrNull(1)?.toIntOrNull()
                // `return@setPositiveButton` only leaves this lambda. Nothing is saved, but the
                // dialog still closes, as positive buttons do.
                if (h == null || m == null || h !in 0..23 || m !in 0..59) {
                    Toast.makeText(this, "时间格式错误，请输入 HH:mm", Toast.LENGTH_SHORT).show(); return@setPositiveButton
                }
                val mode = if (rgMode.checkedRadioButtonId == R.id.schedDaily) "daily" else "once"
                // `enabled` is always true, so saving a finished one-time schedule turns it on
                // again. Its last run, last result and creation time are carried over.
                val st = ScheduledTask(
                    id = existing?.id ?: "",
                    taskId = taskId,
                    taskName = taskName,
                    hour = h, minute = m,
                    mode = mode,
                    enabled = true,
                    lastRun = existing?.lastRun ?: "",
                    lastResult = existing?.lastResult ?: "",
                    createdAt = existing?.createdAt ?: System.currentTimeMillis()
                )
                // A null result means the save failed, so nothing is logged and the list is not
                // reloaded.
                if (ScheduleManager.upsert(this, st) == null) {
                    Toast.makeText(this, "保存失败", Toast.LENGTH_SHORT).show(); return@setPositiveButton
                }
                // The time here is not zero-padded, so 9:05 once is logged as "9:5 once".
                Ledger.log(if (existing == null) "schedule_create" else "schedule_update", taskId, 0, "$h:$m $mode")
                refresh()
                val msg = if (mode == "daily") {
                    "已${if (existing == null) "创建" else "更新"}：${taskName} 每天 ${"%02d:%02d".format(h, m)}"
                } else {
                    "已${if (existing == null) "创建" else "更新"}：${taskName} 一次性 ${"%02d:%02d".format(h, m)}"
                }
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
            }
            .setNegativeButton("取消", null).show()
    }
}
