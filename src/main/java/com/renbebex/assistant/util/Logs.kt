/*
 * Writes each message to Android's log at once, and queues the same line, stamped with the
 * caller's time, onto one background thread that appends it to logs/run.log. That single executor
 * also runs clearLog, so file appends and deletes happen one at a time in submission order. Before
 * each append, the file is deleted if it was last modified over 30 days ago or exceeds 2,000,000
 * bytes, so the log restarts rather than rotates. Write failures are swallowed.
 */
package com.renbebex.assistant.util

import android.util.Log
import com.renbebex.assistant.App
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** 轻量日志：输出到 Android Log，并由单线程追加写入内部文件 logs/run.log。 */
object Logs {
    private const val TAG = "RenbeBex"
    /**
     * A single thread keeps appends in call order and off the caller's thread.
     */
    private val io: ExecutorService = Executors.newSingleThreadExecutor()
    private val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    fun d(msg: String) = log("D", msg)
    fun i(msg: String) = log("I", msg)
    fun w(msg: String) = log("W", msg)
    /**
     * Android's log receives the throwable itself, while the file line gets only its message,
     * appended after " | ".
     */
    fun e(msg: String, tr: Throwable? = null) {
        if (tr != null) Log.e(TAG, msg, tr) else Log.e(TAG, msg)
        log("E", msg + (tr?.message?.let { " | $it" } ?: ""))
    }

    private fun log(level: String, msg: String) {
        when (level) {
            "D" -> Log.d(TAG, msg)
            "I" -> Log.i(TAG, msg)
            "W" -> Log.w(TAG, msg)
            else -> Log.e(TAG, msg)
        }
        // The time is taken on the calling thread, so a line shows when it was logged, not when it
        // was written. Any thread may log, and SimpleDateFormat is not thread-safe.
        val time = synchronized(fmt) { fmt.format(Date()) }
        io.execute {
            try {
                val dir = File(App.ctx().filesDir, "logs").apply { mkdirs() }
                val f = File(dir, "run.log")
                // 最后修改超过 30 天或超过 2MB 时删除重写
                val now = System.currentTimeMillis()
                // 30L*24*60*60*1000 is 2,592,000,000 ms; the Long literal keeps the product from
                // overflowing Int.
                if (f.exists() && now - f.lastModified() > 30L * 24 * 60 * 60 * 1000) {
                    f.delete()
                }
                if (f.length() > 2_000_000) f.delete()
                f.appendText("$time [$level] $msg\n")
            } catch (_: Throwable) {}
        }
    }

    /**
     * Reads on the caller's thread rather than through io, so lines still queued may be missing.
     * Returns a placeholder text if the file is absent or unreadable.
     */
    fun readLog(): String {
        return try {
            File(App.ctx().filesDir, "logs/run.log").readText()
        } catch (_: Throwable) { "（暂无日志）" }
    }

    fun clearLog() {
        // Queued on io, so it runs after every line already submitted.
        io.execute { try { File(App.ctx().filesDir, "logs/run.log").delete() } catch (_: Throwable) {} }
    }
}
