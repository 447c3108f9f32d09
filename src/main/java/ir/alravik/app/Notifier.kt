/*
 * Posts one notification for each incoming message. Bodies containing the alert marker text go to
 * a loud alert channel that plays res/raw/siren as alarm audio, or to a silent alert channel,
 * depending on the stored sound setting. All other bodies use a plain channel. Tapping opens
 * MainActivity with an alert extra, and alerts also set a full-screen intent so the activity can
 * appear over the lock screen.
 */
package ir.alravik.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri

/**
 * نوتیفیکیشن پیامک روی نوار بالا. پیام‌های هشدار کانال جدا دارن:
 * وقتی «صدای هشدار» روشنه، صدای res/raw/siren پخش می‌شه.
 */
object Notifier {
    private const val CHANNEL = "device_sms"
    private const val CH_ALERT = "device_alert"
    private const val CH_ALERT_MUTE = "device_alert_mute"

    fun show(c: Context, sender: String, body: String) {
        val nm = c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val isAlert = body.contains("هشدار")
        val loud = isAlert && Store.soundOn(c)
        // With sound on, an alert goes to CH_ALERT; with sound off, to CH_ALERT_MUTE; anything
        // else goes to CHANNEL. Loud and silent need separate ids because a channel's sound cannot
        // be changed once the channel exists.
        val channel = when {
            isAlert && loud -> CH_ALERT
            isAlert -> CH_ALERT_MUTE
            else -> CHANNEL
        }
        if (isAlert) {
            val ch = NotificationChannel(channel,
                if (loud) "ALRAVIK هشدار" else "ALRAVIK هشدار (بی\u200cصدا)", NotificationManager.IMPORTANCE_HIGH)
            if (loud) ch.setSound(Uri.parse("android.resource://${c.packageName}/${R.raw.siren}"),
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build())
            else ch.setSound(null, null) // صامت: فقط نوار
            // This is created on every call. Re-creating an existing id keeps the sound it was
            // first given.
            nm.createNotificationChannel(ch)
        } else {
            nm.createNotificationChannel(NotificationChannel(CHANNEL, "ALRAVIK", NotificationManager.IMPORTANCE_HIGH))
        }
        val open = Intent(c, MainActivity::class.java).addFlags(
            Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
        ).putExtra("alert", isAlert)
        // Request code 1 for alerts and 0 otherwise keeps the two PendingIntents distinct.
        // FLAG_UPDATE_CURRENT then refreshes the alert extra within each kind only.
        val pi = PendingIntent.getActivity(c, if (isAlert) 1 else 0, open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // خط اول body (مثلاً «▸ قالب f ...» یا «⚠ هشدار 1/2») به‌جای پیش‌نمایش وسط متن
        val firstLine = body.lineSequence().firstOrNull { it.isNotBlank() } ?: body
        val n = Notification.Builder(c, channel)
            .setSmallIcon(if (isAlert) android.R.drawable.ic_dialog_alert else android.R.drawable.stat_notify_chat)
            .setContentTitle((if (isAlert) "⚠ هشدار · " else "ALRAVIK · ") + sender)
            .setCategory(if (isAlert) Notification.CATEGORY_ALARM else Notification.CATEGORY_MESSAGE)
            .setContentText(firstLine)
            .setStyle(Notification.BigTextStyle().bigText(body))
            .setContentIntent(pi)
            .setAutoCancel(true)
        if (isAlert) n.setFullScreenIntent(pi, true) // ناقوس روی قفل‌صفحه
        val notif = n.build()
        // FLAG_INSISTENT repeats the sound until the notification is dismissed, and is set only
        // for loud alerts.
        if (loud) notif.flags = notif.flags or Notification.FLAG_INSISTENT // صدای ALRAVIK تکرار می‌شه تا اعلان برداشته بشه
        // The id comes from the current milliseconds, so each message gets its own notification.
        // Two messages in the same millisecond share an id, and the later one replaces the
        // earlier.
        nm.notify((System.currentTimeMillis() % Int.MAX_VALUE).toInt(), notif)
    }
}
