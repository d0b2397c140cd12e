/*
 * Binds each settings control to a Prefs value: onCreate fills every control from Prefs, then
 * registers listeners that write edits back. The switches write on every toggle and the seek bar
 * only on user drags, while text fields write only when they lose focus and their text parses as a
 * number. The buttons pass export, import and log work to TaskStore and Logs and show the result
 * in a toast or dialog. The battery button asks the system to exempt the app from battery
 * optimisation unless it already is.
 */
package com.renbebex.assistant

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.renbebex.assistant.databinding.ActivitySettingsBinding
import com.renbebex.assistant.store.TaskStore
import com.renbebex.assistant.util.Logs
import com.renbebex.assistant.util.Prefs

/**
 * 旁路设置项：匹配阈值 / 闪烁参数 / 智能适应 / 包名校验 / 导入导出 / 日志 / 电池免杀。
 */
class SettingsActivity : AppCompatActivity() {

    private lateinit var binding: ActivitySettingsBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.toolbar.setNavigationOnClickListener { finish() }

        // 模板匹配阈值（0.10 ~ 1.00）
        binding.thresholdBar.progress =
            Math.round(Prefs.matchThreshold * 100).toInt().coerceIn(10, 100)
        // The label shows the stored value rather than the clamped one, so a stored 0.05 puts the
        // bar at 10 while the label still reads 0.05.
        binding.thresholdValue.text = "%.2f".format(Prefs.matchThreshold)
        // Progress is stored as progress / 100.0, so 85 becomes 0.85. The initial progress is
        // clamped to 10..100, so the bar shows an in-range value even if the stored one is not.
        binding.thresholdBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Only user drags write back. Programmatic progress changes report fromUser as false
                // and leave Prefs untouched.
                if (fromUser) {
                    Prefs.matchThreshold = progress / 100.0
                    binding.thresholdValue.text = "%.2f".format(Prefs.matchThreshold)
                }
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })

        // 闪烁间隔 / 单点 flash
        binding.replayFlashInterval.setText(Prefs.replayFlashIntervalMs.toString())
        binding.replayNodeHold.setText(Prefs.replayNodeHoldMs.toString())
        // Interval and hold are saved only on focus loss, and text that does not parse as a Long,
        // such as empty or decimal input, leaves the stored value unchanged.
        binding.replayFlashInterval.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) binding.replayFlashInterval.text.toString().toLongOrNull()
                ?.let { Prefs.replayFlashIntervalMs = it }
        }
        binding.replayNodeHold.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) binding.replayNodeHold.text.toString().toLongOrNull()
                ?.let { Prefs.replayNodeHoldMs = it }
        }
        binding.runFlashMs.setText(Prefs.runFlashMs.toString())
        // The run flash duration follows the same focus-loss rule.
        binding.runFlashMs.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) binding.runFlashMs.text.toString().toLongOrNull()
                ?.let { Prefs.runFlashMs = it }
        }

        // 智能适应（录制侧开关）
        binding.switchSmartCapture.isChecked = Prefs.recordSmartCapture
        // This listener is registered after isChecked is set, so filling the switch from Prefs
        // does not trigger a write back.
        binding.switchSmartCapture.setOnCheckedChangeListener { _, b ->
            Prefs.recordSmartCapture = b
        }

        // 运行时小抖动
        binding.jitterMax.setText(Prefs.clickJitterMax.toString())
        // The value is parsed as an Int and clamped to 0..20, so 35 is stored as 20 and -3 as 0,
        // while the field keeps the typed text.
        binding.jitterMax.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) binding.jitterMax.text.toString().toIntOrNull()
                ?.let { Prefs.clickJitterMax = it.coerceIn(0, 20) }
        }

        // 包名匹配（UI 取反：勾上 = 不忽略包名不一致）
        binding.switchPkgMatch.isChecked = !Prefs.ignorePkgMismatch
        // Checked means the package must match, so checking the switch stores ignorePkgMismatch =
        // false.
        binding.switchPkgMatch.setOnCheckedChangeListener { _, b ->
            Prefs.ignorePkgMismatch = !b
        }

        // 导出 / 导入
        binding.btnExportAll.setOnClickListener {
            val ok = TaskStore.exportAll()
            Toast.makeText(this, if (ok) "已导出到 Download/renbebex_export" else "导出失败", Toast.LENGTH_SHORT).show()
        }
        binding.btnImport.setOnClickListener {
            // This returns a count and a list of errors, and each error is appended on its own
            // line under the count line.
            val (n, errs) = TaskStore.importFromDownload()
            val msg = "导入 $n 个任务" + if (errs.isNotEmpty()) "\n" + errs.joinToString("\n") else ""
            AlertDialog.Builder(this).setTitle("导入结果").setMessage(msg).setPositiveButton("确定", null).show()
        }

        // 执行日志查看 / 清空 / 电池免杀
        binding.btnViewLog.setOnClickListener {
            // The whole log goes into a selectable TextView inside a ScrollView, so long logs can
            // be scrolled and copied.
            val log = Logs.readLog()
            val tv = TextView(this).apply {
                text = log; textSize = 11f; setPadding(24, 24, 24, 24); setTextIsSelectable(true)
            }
            val sv = ScrollView(this).apply { addView(tv) }
            AlertDialog.Builder(this).setTitle("执行日志").setView(sv).setPositiveButton("关闭", null).show()
        }
        binding.btnClearLog.setOnClickListener { Logs.clearLog(); Toast.makeText(this, "已清空", Toast.LENGTH_SHORT).show() }
        // The intent is sent only when the app is not yet exempt, and any Throwable, such as no
        // activity handling the intent, is caught and its message shown.
        binding.btnBattery.setOnClickListener {
            try {
                val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
                if (pm.isIgnoringBatteryOptimizations(packageName)) {
                    Toast.makeText(this, "已忽略电池优化", Toast.LENGTH_SHORT).show()
                } else {
                    val i = Intent(
                        Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:$packageName")
                    )
                    startActivity(i)
                }
            } catch (t: Throwable) {
                Toast.makeText(this, "无法打开电池优化设置：${t.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
