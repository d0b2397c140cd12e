/*
 * Holds one schedule: which task runs, at what hour and minute, and whether once or daily, plus
 * the mutable state enabled, lastRun and lastResult. toJson and fromJson map it field by field to
 * the object that ScheduleStore keeps.
 */
package com.renbebex.assistant.store

import org.json.JSONObject

/**
 * 定时任务。每个定时绑定一个 task，在指定时间触发。
 * mode: once=一次性（触发后自动停用），daily=每天重复。
 */
data class ScheduledTask(
    val id: String,
    val taskId: String,
    val taskName: String,
    val hour: Int,
    val minute: Int,
    val mode: String,          // once | daily
    var enabled: Boolean = true,
    var lastRun: String = "",
    var lastResult: String = "",
    val createdAt: Long = System.currentTimeMillis()
) {
    fun toJson() = JSONObject().apply {
        put("id", id); put("taskId", taskId); put("taskName", taskName)
        put("hour", hour); put("minute", minute); put("mode", mode)
        put("enabled", enabled); put("lastRun", lastRun); put("lastResult", lastResult)
        put("createdAt", createdAt)
    }
    companion object {
        /**
         * Missing keys fall back to defaults. For {"hour":7}, the result is 07:00, mode once,
         * enabled, blank ids, and createdAt set to the moment of parsing.
         */
        fun fromJson(o: JSONObject) = ScheduledTask(
            id = o.optString("id"), taskId = o.optString("taskId"), taskName = o.optString("taskName"),
            hour = o.optInt("hour", 0), minute = o.optInt("minute", 0), mode = o.optString("mode", "once"),
            enabled = o.optBoolean("enabled", true), lastRun = o.optString("lastRun", ""), lastResult = o.optString("lastResult", ""),
            createdAt = o.optLong("createdAt", System.currentTimeMillis())
        )
    }
}
