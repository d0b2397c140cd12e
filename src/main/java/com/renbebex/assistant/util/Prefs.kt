/*
 * Exposes typed properties over the private SharedPreferences file "renbebex". Each property reads
 * its key with a default and writes through apply(), so saves are asynchronous and a read returns
 * the default until a value is stored. The file is opened lazily on first access, so App.ctx()
 * must be usable by then. Setters with a range clamp before storing, e.g. clickJitterMax = 25
 * stores 20 and replayFlashIntervalMs = 50 stores 100. Getters do not clamp.
 */
package com.renbebex.assistant.util

import android.content.Context
import com.renbebex.assistant.App

object Prefs {
    private val sp by lazy { App.ctx().getSharedPreferences("renbebex", Context.MODE_PRIVATE) }

    /**
     * Stored as a Float, so a Double loses precision, e.g. 0.1 reads back as about 0.10000000149.
     */
    var matchThreshold: Double
        get() = sp.getFloat("match_threshold", 0.75f).toDouble()
        set(v) = sp.edit().putFloat("match_threshold", v.toFloat()).apply()

    /**
     * Defaults to true until set.
     */
    var recordSmartCapture: Boolean
        get() = sp.getBoolean("record_smart_capture", true)
        set(v) = sp.edit().putBoolean("record_smart_capture", v).apply()

    /** 点击坐标抖动开关 */
    var clickJitter: Boolean
        get() = sp.getBoolean("click_jitter", true)
        set(v) = sp.edit().putBoolean("click_jitter", v).apply()

    /** 点击坐标抖动最大值（0-20） */
    var clickJitterMax: Int
        get() = sp.getInt("click_jitter_max", 3)
        set(v) = sp.edit().putInt("click_jitter_max", v.coerceIn(0, 20)).apply()

    /**
     * An empty string means nothing stored; a null from getString is mapped to it too.
     */
    var lastTaskId: String
        get() = sp.getString("last_task_id", "") ?: ""
        set(v) = sp.edit().putString("last_task_id", v).apply()

    /** 上次浮窗位置 */
    var floatX: Int
        get() = sp.getInt("float_x", -1)
        set(v) = sp.edit().putInt("float_x", v).apply()
    /**
     * Like floatX, -1 is returned when nothing has been stored.
     */
    var floatY: Int
        get() = sp.getInt("float_y", -1)
        set(v) = sp.edit().putInt("float_y", v).apply()

    /** 是否启用浮窗 */
    var floatEnabled: Boolean
        get() = sp.getBoolean("float_enabled", true)
        set(v) = sp.edit().putBoolean("float_enabled", v).apply()

    /** 待执行的任务 id */
    var pendingRunTaskId: String
        get() = sp.getString("pending_run_task_id", "") ?: ""
        set(v) = sp.edit().putString("pending_run_task_id", v).apply()

    /** 忽略录制包名与当前应用不符的拦截（默认关闭） */
    var ignorePkgMismatch: Boolean
        get() = sp.getBoolean("ignore_pkg_mismatch", false)
        set(v) = sp.edit().putBoolean("ignore_pkg_mismatch", v).apply()

    /** 隐私合规：是否已同意隐私弹窗 */
    var privacyAccepted: Boolean
        get() = sp.getBoolean("privacy_accepted", false)
        set(v) = sp.edit().putBoolean("privacy_accepted", v).apply()

    /** 回放时目标节点闪烁间隔（毫秒） */
    var replayFlashIntervalMs: Long
        get() = sp.getLong("replay_flash_interval", 500L)
        set(v) = sp.edit().putLong("replay_flash_interval", v.coerceIn(100L, 3000L)).apply()

    /** 回放时节点高亮保持时长（毫秒） */
    var replayNodeHoldMs: Long
        get() = sp.getLong("replay_node_hold", 800L)
        set(v) = sp.edit().putLong("replay_node_hold", v.coerceIn(300L, 10000L)).apply()

    /** 执行时闪烁的持续时长（毫秒） */
    var runFlashMs: Long
        get() = sp.getLong("run_flash_ms", 200L)
        set(v) = sp.edit().putLong("run_flash_ms", v.coerceIn(50L, 1000L)).apply()

    /** 上次触发的定时任务标记 */
    var lastScheduleTrigger: String
        get() = sp.getString("last_schedule_trigger", "") ?: ""
        set(v) = sp.edit().putString("last_schedule_trigger", v).apply()
}
