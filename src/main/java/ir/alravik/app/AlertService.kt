/*
 * Runs a foreground service that loops the raw siren sound on the alarm stream until it is
 * stopped. Its ongoing high-importance notification opens MainActivity with an "alert" extra, both
 * on tap and as a full-screen intent. Callers use start, which passes the title and body as
 * extras, and stop. onStartCommand builds the channel, the notification and the player, and
 * onDestroy releases the player. The companion's running flag is set on every start and cleared on
 * destroy, so other code can check whether the siren is active without binding.
 */
package ir.alravik.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.IBinder

/**
 * ناقوس هشدار: سرویس پیش‌زمینه که res/raw/siren رو تا وقتی متوقف نشده تکرار می‌کنه و
 * اعلان ثابتش Activity رو روی قفل‌صفحه باز می‌کنه.
 */
class AlertService : Service() {
    /**
     * Kept across start commands so that a repeated start reuses the one player. It is null before
     * the first start and after destroy.
     */
    private var player: MediaPlayer? = null

    /**
     * The service is only started, never bound, so binding returns null.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Each call rebuilds the notification from the intent's extras. A null intent gives an empty
     * title and body.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        running = true
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The siren plays through the player below, so the channel itself stays silent.
        nm.createNotificationChannel(NotificationChannel(CHANNEL, "ALRAVIK آژیر", NotificationManager.IMPORTANCE_HIGH)
            .apply { setSound(null, null) })
        // SINGLE_TOP hands the intent to an open MainActivity at the top of its task instead of
        // stacking another copy. NEW_TASK is required because the start comes from a service
        // context.
        val open = Intent(this, MainActivity::class.java).addFlags(
            Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
        ).putExtra("alert", true)
        // Request code 2 keeps this apart from Notifier's PendingIntents (0 and 1).
        val pi = PendingIntent.getActivity(this, 2, open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // One PendingIntent serves as both the content and the full-screen intent, so a locked
        // device can bring the activity up directly. Ongoing keeps the notification from being
        // swiped away while the siren plays.
        val n = Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setContentTitle(intent?.getStringExtra("title") ?: "")
            .setContentText(intent?.getStringExtra("body") ?: "")
            .setCategory(Notification.CATEGORY_ALARM)
            .setContentIntent(pi)
            .setFullScreenIntent(pi, true)
            .setOngoing(true)
            .build()
        // A service started through startForegroundService must call startForeground promptly.
        // Doing it before the blocking prepare keeps that deadline independent of media loading.
        startForeground(NOTIFICATION_ID, n)
        // A start while the siren already plays only refreshes the notification.
        if (player == null) player = MediaPlayer().apply {
            // USAGE_ALARM plays through the alarm stream, so the volume follows the alarm setting
            // rather than the media volume.
            setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build())
            // The android.resource URI, built from the package name and the raw resource id, lets
            // MediaPlayer open the bundled sound.
            setDataSource(this@AlertService, Uri.parse("android.resource://$packageName/${R.raw.siren}"))
            isLooping = true
            prepare()
            start()
        }
        // NOT_STICKY means the system does not recreate the service after the process is killed,
        // so the siren never restarts by itself.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        player?.release()
        player = null
        running = false
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL = "device_siren"
        private const val NOTIFICATION_ID = 7
        @Volatile var running = false

        fun start(c: Context, title: String, body: String) {
            c.startForegroundService(Intent(c, AlertService::class.java).putExtra("title", title).putExtra("body", body))
        }
        /**
         * stopService leads to onDestroy, which stops the sound and clears running.
         */
        fun stop(c: Context) { c.stopService(Intent(c, AlertService::class.java)) }
    }
}
