/*
 * Persists all schedules as one JSON array in a single file under the app's files directory. Every
 * change reads the full list, edits it in memory and rewrites the whole file; a change is dropped
 * when the file can't be read, so it never overwrites schedules it could not load.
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

    /** A read or parse error lists nothing. */
    fun list(): MutableList<ScheduledTask> = read() ?: mutableListOf()

    /** Empty for a missing file; null when the file can't be read or parsed. */
    private fun read(): MutableList<ScheduledTask>? {
        val out = mutableListOf<ScheduledTask>()
        try {
            val f = file(); if (!f.exists()) return out
            val arr = JSONArray(f.readText())
            for (i in 0 until arr.length()) out.add(ScheduledTask.fromJson(arr.getJSONObject(i)))
        } catch (_: Throwable) {
            return null
        }
        return out
    }

    fun get(id: String): ScheduledTask? = list().firstOrNull { it.id == id }

    /** False when the file can't be read or written; a file that can't be read is left as it is. */
    fun save(t: ScheduledTask): Boolean {
        val all = read() ?: return false
        val idx = all.indexOfFirst { it.id == t.id }
        // An existing id is replaced in place, which keeps list order; a new id is appended.
        if (idx >= 0) all[idx] = t else all.add(t)
        return write(all)
    }

    fun delete(id: String) {
        val all = read() ?: return
        write(all.filterNot { it.id == id }.toMutableList())
    }

    private fun write(all: List<ScheduledTask>): Boolean {
        // A write error is reported as false.
        return runCatching {
            val arr = JSONArray(); all.forEach { arr.put(it.toJson()) }
            file().writeText(arr.toString())
        }.isSuccess
    }
}
