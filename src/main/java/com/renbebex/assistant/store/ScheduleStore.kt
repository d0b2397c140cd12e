/*
 * Persists all schedules as one JSON array in a single file under the app's files directory. Every
 * change reads the full list, edits it in memory and rewrites the whole file.
 */
package com.renbebex.assistant.store

import com.renbebex.assistant.App
import java.io.File
import org.json.JSONArray

/**
 * 定时任务持久化。
 * 每个 ScheduledTask 存指向一个 task 的触发配置：在什么时间跑哪个任务、循环还是一次性。
 */
object ScheduleStore {
    private fun file(): File = File(App.ctx().filesDir, "schedules").apply { mkdirs() }.let { File(it, "schedules.json") }

    fun list(): MutableList<ScheduledTask> {
        val out = mutableListOf<ScheduledTask>()
        try {
            // A missing file, or any read or parse error, yields an empty list.
            val f = file(); if (!f.exists()) return out
            val arr = JSONArray(f.readText())
            for (i in 0 until arr.length()) out.add(ScheduledTask.fromJson(arr.getJSONObject(i)))
        } catch (_: Throwable) {
        }
        return out
    }

    fun get(id: String): ScheduledTask? = list().firstOrNull { it.id == id }

    fun save(t: ScheduledTask) {
        val all = list()
        val idx = all.indexOfFirst { it.id == t.id }
        // An existing id is replaced in place, which keeps list order; a new id is appended.
        if (idx >= 0) all[idx] = t else all.add(t)
        write(all)
    }

    fun delete(id: String) { write(list().filterNot { it.id == id }.toMutableList()) }

    private fun write(all: List<ScheduledTask>) {
        // Write errors are dropped without notice.
        runCatching {
            val arr = JSONArray(); all.forEach { arr.put(it.toJson()) }
            file().writeText(arr.toString())
        }
    }
}
