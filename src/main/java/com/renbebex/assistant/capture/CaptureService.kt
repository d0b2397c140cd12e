/*
 * Keeps a foreground service alive to hold a screen-capture grant. startWithResult packs the
 * permission result into extras and starts the service. onStartCommand enters the foreground
 * before anything else, then passes a valid result to ScreenCapture.setupFromService. If the
 * service cannot enter the foreground, ScreenCapture.setForegroundServiceFailed is called and the
 * grant is never read. onDestroy calls ScreenCapture.release, and START_NOT_STICKY keeps the
 * system from restarting the service after it is killed.
 */
package com.renbebex.assistant.capture

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.renbebex.assistant.MainActivity
import com.renbebex.assistant.R
import com.renbebex.assistant.util.Logs

/**
 * 投影载体前台服务：先 startForeground 进入前台，onStartCommand 收到授权结果后
 * 交给 ScreenCapture 创建投影；服务销毁时同步释放投影。
 */
class CaptureService : Service() {

    companion object {
        private const val NOTIF_ID = 1002
        private const val CHANNEL_ID = "capture_channel"
        private const val EXTRA_RESULT_CODE = "extra_result_code"
        private const val EXTRA_DATA = "extra_result_data"

        /**
         * A service started with startForegroundService must call startForeground promptly, which
         * is why onStartCommand does that before it reads these extras.
         */
        fun startWithResult(context: Context, resultCode: Int, data: Intent?) {
            val intent = Intent(context, CaptureService::class.java)
                .putExtra(EXTRA_RESULT_CODE, resultCode)
                .putExtra(EXTRA_DATA, data)
            context.startForegroundService(intent)
        }

        /**
         * Any exception thrown by stopService is caught and discarded by runCatching, so callers
         * never see a failure from stop.
         */
        fun stop(context: Context) {
            runCatching { context.stopService(Intent(context, CaptureService::class.java)) }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        Logs.i("投影载体服务创建")
        createChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Logs.i("投影载体服务 onStartCommand")
        val notification = buildNotification()
        // API 29+ 以 mediaProjection 类型进入前台；更低版本用两参 startForeground
        if (!enterForeground(notification)) {
            Logs.e("投影载体服务进入前台失败，本次授权将失败")
            ScreenCapture.setForegroundServiceFailed()
            return START_NOT_STICKY
        }
        val resultCode = intent?.getIntExtra(EXTRA_RESULT_CODE, -1) ?: -1
        // From API 33 the typed getParcelableExtra overload is used; older versions fall back to
        // the deprecated generic form.
        val data: Intent? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent?.getParcelableExtra(EXTRA_DATA, Intent::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent?.getParcelableExtra<Intent>(EXTRA_DATA)
        }
        // resultCode 为 -1（RESULT_OK）且携带 data 才是有效授权
        if (resultCode == Activity.RESULT_OK && data != null) {
            // When setupFromService returns false, stopSelf ends the service, and onDestroy then
            // calls ScreenCapture.release.
            if (!ScreenCapture.setupFromService(this, resultCode, data)) stopSelf()
        } else {
            Logs.w("投影载体服务收到无效授权结果 resultCode=$resultCode")
            stopSelf()
        }
        return START_NOT_STICKY
    }

    /** 尽力进入前台；返回是否成功 */
    private fun enterForeground(notification: Notification): Boolean {
        // The first attempt uses the media projection service type on API 29 and above. Any
        // exception is logged and followed by one plain two-argument retry, and the result is true
        // if either attempt succeeds. Below API 29 the first attempt is already the two-argument
        // call, so a failure repeats that same call.
        return runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIF_ID, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
            } else {
                startForeground(NOTIF_ID, notification)
            }
            Logs.i("投影载体服务已进入前台（mediaProjection）")
            true
        }.onFailure {
            Logs.e("mediaProjection 类型 startForeground 失败，降级两参重试", it)
        }.getOrElse {
            runCatching { startForeground(NOTIF_ID, notification) }
                .onSuccess { Logs.i("投影载体服务已进入前台（两参降级）") }
                .onFailure { Logs.e("两参 startForeground 也失败", it) }
                .isSuccess
        }
    }

    override fun onDestroy() {
        Logs.i("投影载体服务销毁，同步清理投影")
        // The projection is released before super.onDestroy, so it never outlives its carrier
        // service.
        ScreenCapture.release()
        super.onDestroy()
    }

    private fun createChannel() {
        // Low importance keeps the notification from making a sound. CHANNEL_ID must match the ID
        // used in buildNotification, or the foreground notification has no channel to post to.
        val ch = NotificationChannel(CHANNEL_ID, "屏幕捕获", NotificationManager.IMPORTANCE_LOW)
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(ch)
    }

    private fun buildNotification(): Notification {
        val intent = Intent(this, MainActivity::class.java)
        // Tapping the ongoing notification opens MainActivity through an immutable PendingIntent
        // with request code 0.
        val pi = PendingIntent.getActivity(
            this, 0, intent, PendingIntent.FLAG_IMMUTABLE
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("智能点击助手")
            .setContentText("屏幕捕获运行中")
            .setSmallIcon(R.drawable.ic_float_ball)
            .setContentIntent(pi)
            .setOngoing(true)
            .build()
    }
}
