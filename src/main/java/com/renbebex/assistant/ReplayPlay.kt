/*
 * Waits for the task runner to stop, logs the outcome, and starts the task's flash replay only if
 * it stopped.
 */
package com.renbebex.assistant

import android.widget.Toast
import com.renbebex.assistant.engine.TaskRunner
import com.renbebex.assistant.floatui.FloatPanelService
import com.renbebex.assistant.model.Task
import com.renbebex.assistant.util.Ledger
import kotlinx.coroutines.delay

internal suspend fun replayPlay(task: Task, activity: TaskEditActivity) {
    // 等运行结束，最多等 600 秒
    var waited = 0
    // Polling once a second caps the wait near 600 seconds; if nothing is running on entry, the
    // loop is skipped and replay starts at once.
    while (TaskRunner.get().isRunning && waited < 600) {
        delay(1000)
        waited++
    }
    val stopped = !TaskRunner.get().isRunning
    Ledger.log("replay", task.id, task.nodes.size,
        if (stopped) "run_done" else "run_timeout")
    if (stopped) {
        Toast.makeText(activity, "运行结束，开始回放：切到录制界面查看闪烁标记", Toast.LENGTH_LONG).show()
        // 触发闪烁回放
        FloatPanelService.startReplay(task)
    } else {
        Toast.makeText(activity, "运行超时，已停止等待；内容已保存", Toast.LENGTH_LONG).show()
    }
}
