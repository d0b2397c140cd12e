/*
 * Handles a fired schedule alarm by checking the action and both extras and loading the schedule
 * by id. It then lets ScheduleManager re-arm or disable the schedule, records the trigger, opens
 * MainActivity with action run and the task id, and saves the schedule's lastRun and lastResult.
 */
package com.renbebex.assistant.store

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.renbebex.assistant.MainActivity
import com.renbebex.assistant.util.Ledger
import com.renbebex.assistant.util.Logs
import com.renbebex.assistant.util.Prefs
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 闹钟触发接收器：某个 ScheduledTask 到点后被 AlarmManager 唤醒，启动对应 task。
 * 触发后按 mode：once → 自动停用；daily → 重新注册下一次。
 */
class ScheduledRunReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ScheduleManager.ACTION_SCHEDULED_RUN) return
        val scheduleId = intent.getStringExtra("scheduleId") ?: return
        val taskId = intent.getStringExtra("task") ?: return
        val st = ScheduleStore.get(scheduleId)
        Logs.i("定时触发：${st?.taskName ?: taskId}（schedule=$scheduleId）")
        // If the schedule is no longer in storage, a failure is logged and nothing starts.
        if (st == null) { Ledger.log("schedule_run", taskId, 0, "fail:schedule_missing"); return }
        // 先处理下一次注册
        ScheduleManager.afterFire(context, st)
        Prefs.lastScheduleTrigger = scheduleId
        st.lastRun = SimpleDateFormat("MM-dd HH:mm:ss", Locale.CHINA).format(Date())
        st.lastResult = "started@${st.hour}:${"%02d".format(st.minute)}"
        // The mask keeps only the low 16 bits of the name's hash, a value from 0 to 65535.
        Ledger.log("schedule_run", taskId, st.taskName.hashCode() and 0xFFFF, st.lastResult)
        // 启动 MainActivity 以执行任务
        val i = Intent(context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setAction("run").putExtra("task", taskId)
        runCatching { context.startActivity(i) }.onFailure {
            Logs.e("定时启动任务失败", it)
            Ledger.log("schedule_run", taskId, 0, "fail:start_activity")
            st.lastResult = "fail:start_activity"
        }
        // afterFire's enabled state is kept: a once schedule stays disabled, a daily one armed.
        ScheduleStore.save(st)
    }
}
