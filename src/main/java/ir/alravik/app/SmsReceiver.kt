package ir.alravik.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony

/**
 * Receives incoming SMS, groups the parts by sender and, for messages from
 * registered device numbers, stores and delivers their text.
 */
class SmsReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION) return
        val msgs = Telephony.Sms.Intents.getMessagesFromIntent(intent) ?: return
        // Multipart messages arrive as several parts. Appending them per sender in arrival order
        // rebuilds each full text, and the linked map keeps senders in order.
        val bySender = linkedMapOf<String, StringBuilder>()
        for (m in msgs) {
            val from = m.originatingAddress ?: continue
            bySender.getOrPut(from) { StringBuilder() }.append(m.messageBody ?: "")
        }
        for ((sender, sb) in bySender) {
            // Every sender is logged, matched or not. Only device messages are stored.
            val dev = Store.isDevice(context, sender)
            Store.log(context, sender, dev)
            if (dev) {
                var body = sb.toString()
                // Charge may return a replacement body; use it when present.
                val stripped = try { Charge.onDeviceSms(context, sender, body) } catch (e: Exception) { null }
                if (stripped != null) body = stripped
                // Persist first, then deliver and optionally raise the alarm.
                Store.addPending(context, sender, body, System.currentTimeMillis())
                // The alarm check is a substring match on the body after any replacement from
                // Charge.
                val isAlarm = body.contains("هشدار")
                var alarmed = false
                if (isAlarm && Store.soundOn(context)) {
                    try {
                        AlertService.start(context, "⚠ هشدار · $sender", body)
                        alarmed = true
                    } catch (e: Exception) { }
                }
                // A visible activity pulls the queue itself. Otherwise a notification is shown
                // unless the alarm service already started.
                if (MainActivity.visible) {
                    MainActivity.deliver()
                } else if (!alarmed) {
                    Notifier.show(context, sender, body)
                }
            }
        }
    }
}
