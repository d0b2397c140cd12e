/*
 * Appends one JSON line per executed action, with its time, task id, node count and result, to a
 * file under ledger/ in internal storage. The current file is cached. A new timestamp-named file
 * starts on the first call in a process and once the current one passes 2,000,000 bytes. Any
 * failure is swallowed, so callers never see an exception.
 */
package com.renbebex.assistant.util

import com.renbebex.assistant.App
import java.io.File
import org.json.JSONObject

/** 动作流水 ledger：以 JSONL 记录每次执行的动作、任务、节点数与结果。 */
object Ledger {
    /**
     * Null until the first log call.
     */
    @Volatile private var file: File? = null

    fun log(action: String, taskId: String, nodeCount: Int, result: String) {
        try {
            val dir = File(App.ctx().filesDir, "ledger").apply { mkdirs() }
            var f = file
            if (f == null || f.length() > 2_000_000) {
                f = File(dir, "ledger_${System.currentTimeMillis()}.jsonl")
                file = f
            }
            val line = JSONObject().apply {
                put("ts", System.currentTimeMillis())
                put("action", action)
                put("task", taskId)
                put("nodes", nodeCount)
                put("result", result)
            }.toString()
            f.appendText(line + "\n")
        } catch (_: Throwable) {}
    }
}
