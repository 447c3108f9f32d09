/*
 * Tests the incoming SMS path end to end. PDUs built by pdu() are broadcast through receive(). The
 * tests then read Store's pending queue, the diag log and the posted notifications. One device
 * number is registered before each test, and every check depends on matching senders against it.
 */
package ir.alravik.app

import android.app.NotificationManager
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SmsReceiverTest {
    /**
     * The sender is in international form, while the registered device is stored in Persian digits
     * in local form; the tests expect the two to match.
     */
    private val device = "+989121234567"
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    /**
     * Parses the pending queue that Store returns into a list of message objects.
     */
    private fun queued() = JSONArray(Store.takePending(app)).let { q -> (0 until q.length()).map { q.getJSONObject(it) } }

    @Before fun registerTheDevice() {
        // The app's statics outlive an activity or service of an earlier test.
        MainActivity.visible = false
        AlertService.running = false
        // Writes the single registered device straight to Store, before any receive.
        Store.setDevices(app, """["۰۹۱۲۱۲۳۴۵۶۷"]""")
    }

    @Test fun deviceMessageIsJoinedQueuedAndNotified() {
        // Two parts from the device surround another sender's message. The device's parts are
        // joined in order into one body, and the trailing space of the first part is kept.
        receive(pdu(device, "ورودی ۱ "), pdu("+989350000000", "تبلیغ"), pdu(device, "باز شد"))
        val q = queued()
        assertEquals(1, q.size)
        assertEquals(device, q[0].getString("sender"))
        assertEquals("ورودی ۱ باز شد", q[0].getString("body"))
        assertEquals("device_sms", notifications.single().channelId)
        // The log lists each sender once with whether it matched, and the newest entry comes
        // first.
        val log = JSONObject(Store.diag(app)).getJSONArray("log")
        assertEquals(listOf("+989350000000" to false, device to true),
            (0 until log.length()).map { log.getJSONObject(it).let { e -> e.getString("sender") to e.getBoolean("matched") } })
    }

    @Test fun alarmStartsTheSirenOrNotifiesMutedWhenTheSoundIsOff() {
        receive(pdu(device, "هشدار: درب باز شد"))
        assertEquals(AlertService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // With sound on, an alarm message starts the siren service in place of a notification.
        assertTrue(notifications.isEmpty())

        Store.setSound(app, false)
        receive(pdu(device, "هشدار: درب باز شد"))
        assertNull(shadowOf(app).nextStartedService)
        // With sound off, the same message posts one notification on the muted alert channel
        // instead.
        assertEquals("device_alert_mute", notifications.single().channelId)
        // Both alarm messages are queued whatever the sound setting.
        assertEquals(2, queued().size)
    }

    @Test fun visiblePageGetsTheMessageInsteadOfANotification() {
        val a = launch().get()
        // After the page loads, the visible page receives the message by JavaScript, and nothing
        // is notified or queued.
        shadowOf(a.web).webViewClient.onPageFinished(a.web, "file:///android_asset/index.html")
        receive(pdu(device, "باز شد"))
        val js = shadowOf(a.web).lastEvaluatedJavascript
        assertTrue(js.contains("onSmsReceived") && js.contains("باز شد"))
        assertTrue(notifications.isEmpty())
        assertTrue(queued().isEmpty())
    }

    @Test fun creditLinesAreStrippedOnlyWithTheSwitchOn() {
        val body = "شارژ سیم‌کارت: ۱۲۰۰۰ ریال\nورودی ۱ باز شد"
        receive(pdu(device, body))
        // The switch is set through the bridge. The first message stays whole, the second loses
        // its credit line, and the third has no credit line to drop.
        launch().get().bridge.setCharge(true)
        receive(pdu(device, body))
        receive(pdu(device, "ورودی ۲ باز شد"))
        assertEquals(listOf(body, "ورودی ۱ باز شد", "ورودی ۲ باز شد"), queued().map { it.getString("body") })
    }

    @Test fun logKeepsTheNewestEightAndACorruptQueueIsReplaced() {
        // Corrupt JSON in "pending" must not block new messages.
        app.getSharedPreferences("alravik", 0).edit().putString("pending", "{broken").commit()
        // Nine unmatched senders come first, then the device, for ten log entries.
        receive(*Array(9) { pdu("+98935000000$it", "تبلیغ") }, pdu(device, "باز شد"))
        val log = JSONObject(Store.diag(app)).getJSONArray("log")
        assertEquals(8, log.length())
        assertEquals(device, log.getJSONObject(0).getString("sender"))
        // Keeping the newest eight drops the senders ending 0 and 1, so the one ending 2 is the
        // oldest kept.
        assertEquals("+989350000002", log.getJSONObject(7).getString("sender"))
        // The broken queue is replaced by a fresh one holding only the new message.
        assertEquals(listOf("باز شد"), queued().map { it.getString("body") })
    }
}
