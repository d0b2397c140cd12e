/*
 * Keeps each saved schedule paired with one exact wake-up alarm. Callers use upsert and remove,
 * which update ScheduleStore first and then arm or cancel the alarm. The receiver calls afterFire
 * after each alarm, and restoreAll re-arms every enabled entry from storage. Arm and disarm build
 * the same PendingIntent for a schedule, keyed by its id's hash code.
 */
package com.renbebex.assistant.store

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.renbebex.assistant.util.Logs
import java.util.Calendar
import java.util.UUID

/**
 * 定时调度器：基于 AlarmManager 精确闹钟实现。
 */
object ScheduleManager {
    const val ACTION_SCHEDULED_RUN = "com.renbebex.assistant.SCHEDULED_RUN"

    /** 创建或更新一个定时；enabled→注册，否则取消。保存失败时返回 null，闹钟不变 */
    fun upsert(context: Context, st: ScheduledTask): ScheduledTask? {
        // A blank id marks a new schedule, so it gets a random UUID before saving. The returned
        // copy carries that id for later edits.
        val task = if (st.id.isEmpty()) st.copy(id = UUID.randomUUID().toString()) else st
        if (!ScheduleStore.save(task)) return null
        // Disabling cancels the alarm but keeps the record in storage.
        if (task.enabled) arm(context, task) else disarm(context, task.id)
        return task
    }

    fun remove(context: Context, scheduleId: String) {
        disarm(context, scheduleId)
        ScheduleStore.delete(scheduleId)
    }

    /** 触发后处理：once→自动停用；daily→重新注册下一次同一时间 */
    fun afterFire(context: Context, t: ScheduledTask) {
        // Any mode other than daily, including unknown values, is treated as one-shot.
        if (t.mode == "daily") {
            arm(context, t) // 重新注册下一次
        } else {
            t.enabled = false
            ScheduleStore.save(t)
        }
    }

    /** 注册闹钟：指定 h:m，若今天已过则排到明天 */
    private fun arm(context: Context, st: ScheduledTask) {
        try {
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val intent = Intent(context, ScheduledRunReceiver::class.java)
                .setAction(ACTION_SCHEDULED_RUN)
                .putExtra("scheduleId", st.id)
                .putExtra("task", st.taskId)
            // The request code and the action identify the alarm. Extras take no part in
            // PendingIntent matching, so disarm can rebuild the intent without them.
            // FLAG_UPDATE_CURRENT refreshes the extras of an earlier alarm.
            val pi = PendingIntent.getBroadcast(context, st.id.hashCode(), intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    
            val cal = Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, st.hour)
                set(Calendar.MINUTE, st.minute)
                set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
                // Example: at 09:00, a schedule for 08:30 lands on 08:30 tomorrow. A daily alarm
                // re-armed just after 08:30:00 also moves a day ahead.
                if (timeInMillis <= System.currentTimeMillis()) add(Calendar.DAY_OF_YEAR, 1)
            }
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, cal.timeInMillis, pi)
            Logs.i("已设定时 ${st.taskName} ${st.hour}:${"%02d".format(st.minute)}（${st.mode}）")
        } catch (t: Throwable) {
            // Failures are only logged, so upsert still returns the saved task with no alarm set.
            Logs.e("定时注册失败", t)
        }
    }

    private fun disarm(context: Context, scheduleId: String) {
        try {
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val intent = Intent(context, ScheduledRunReceiver::class.java).setAction(ACTION_SCHEDULED_RUN)
            val pi = PendingIntent.getBroadcast(context, scheduleId.hashCode(), intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            am.cancel(pi)
        } catch (_: Throwable) {
        }
    }

    /** 从持久化恢复所有启用中的定时 */
    fun restoreAll(context: Context) {
        ScheduleStore.list().forEach { if (it.enabled) arm(context, it) }
        val n = ScheduleStore.list().count { it.enabled }
        Logs.i("定时任务恢复：$n 个启用")
    }
}
