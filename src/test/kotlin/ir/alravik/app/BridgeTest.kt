/*
 * Robolectric tests of the JavaScript bridge that MainActivity exposes to its page, driven through
 * the Host helpers. They cover sending SMS with and without SEND_SMS, and saving device numbers so
 * that their contacts get the siren as ringtone. They also cover starting and stopping
 * AlertService. Each test launches a fresh activity and checks the side effects on shadows of the
 * system services and the content resolver.
 */
package ir.alravik.app

import android.Manifest
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.provider.ContactsContract
import android.telephony.SmsManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.BaseCursor
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    /**
     * 100 Persian characters exceed one UCS-2 message of 70 characters. So the second send must
     * take the multipart path, and its parts joined back give the original text.
     */
    @Test fun sendGoesAsOneSmsOrInPartsWithThePermission() {
        // Without this binding the shadow SmsManager cannot divide the text into parts.
        bindSmsService()
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        val a = launch().get()
        val sms = shadowOf(app.getSystemService(SmsManager::class.java))
        assertTrue(a.bridge.send("09121234567", "وضعیت"))
        assertEquals("وضعیت", sms.lastSentTextMessageParams.text)
        val long = "س".repeat(100)
        assertTrue(a.bridge.send("09121234567", long))
        assertEquals(long, sms.lastSentMultipartTextMessageParams.parts.joinToString(""))
    }

    /**
     * Without the permission, send returns false and requests SEND_SMS. It then opens the composer
     * with the number and body filled in.
     */
    @Test fun sendWithoutPermissionAsksAndOpensTheComposer() {
        val a = launch().get()
        // Captured first because launch already asks for permissions, so a different request
        // afterwards proves that send asked again.
        val atStart = shadowOf(a).lastRequestedPermission
        assertFalse(a.bridge.send("09121234567", "وضعیت"))
        assertNotSame(atStart, shadowOf(a).lastRequestedPermission)
        assertEquals(Manifest.permission.SEND_SMS, shadowOf(a).lastRequestedPermission.requestedPermissions[0])
        val i = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, i.action)
        assertEquals(Uri.parse("smsto:09121234567"), i.data)
        assertEquals("وضعیت", i.getStringExtra("sms_body"))
    }

    /** A PhoneLookup answer: the contact ids that [ids] gives at the time of the query. */
    private class Lookup(val ids: () -> List<Long>) : BaseCursor() {
        /**
         * Starts before the first row because moveToNext advances before reading.
         */
        private var at = -1
        /**
         * ids() is evaluated on every step, so the rows reflect the resolver's state at query
         * time.
         */
        override fun moveToNext() = ++at < ids().size
        override fun getLong(column: Int) = ids()[at]
        /**
         * Rewinding on close lets the one registered cursor answer every later query from the
         * start.
         */
        override fun close() { at = -1 }
    }

    @Test fun devicesAreKeptAndTheirContactsRingWithTheSiren() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        val resolver = shadowOf(app.contentResolver)
        fun lookup(p: String) = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(p))
        fun created() = resolver.getContentProviderOperations(ContactsContract.AUTHORITY)
        // The first number already has contact id 5.
        resolver.setCursor(lookup("09121111111"), Lookup { listOf(5L) })
        // The second number has no contact until the batch that creates it has run.
        resolver.setCursor(lookup("09122222222"), Lookup { if (created().isEmpty()) emptyList() else listOf(9L) })
        val a = launch().get()
        a.bridge.setDevices("""["09121111111","09122222222"]""")
        // diag reports the saved devices in the order they were given.
        assertEquals("09122222222", JSONObject(a.bridge.diag()).getJSONArray("devices")[1])

        // Pairs each contact update's id, taken from the last URI segment, with the ringtone it
        // writes.
        fun ringtones() = resolver.updateStatements.map { it.uri.lastPathSegment!! to it.contentValues.getAsString(ContactsContract.Contacts.CUSTOM_RINGTONE) }
        val deadline = System.currentTimeMillis() + 10_000
        // The ringtone writes are awaited by polling against the 10-second deadline, so they may
        // finish after setDevices returns.
        while (ringtones().size < 2 && System.currentTimeMillis() < deadline) Thread.sleep(20)
        // The siren ringtone URI is stored under "ringUri"; both contacts must receive that same
        // value.
        val siren = app.getSharedPreferences("alravik", 0).getString("ringUri", null)
        assertEquals(listOf("5" to siren, "9" to siren), ringtones())
        // Creating the missing second contact takes one batch of three operations, and the first
        // inserts a raw contact.
        assertEquals(3, created().size)
        assertEquals(ContactsContract.RawContacts.CONTENT_URI, created()[0].uri)

        // The answer to the permission request applies the saved list again.
        a.onRequestPermissionsResult(1, arrayOf(), intArrayOf())
        // The reapplied list writes both ringtones again, for four in total, under the same
        // deadline.
        while (ringtones().size < 4 && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertEquals(4, ringtones().size)
    }

    @Test fun sirenStartsPlaysInALoopAndStops() {
        // Every source reports 1500 ms with no preparation delay, so prepare and start succeed
        // under the shadow.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1500, 0) }
        val players = mutableListOf<MediaPlayer>()
        // Records each created player so the test can show that only one exists.
        ShadowMediaPlayer.setCreateListener { p, _ -> players += p }
        val a = launch().get()
        a.bridge.startSiren()
        val start = shadowOf(app).nextStartedService
        assertEquals(AlertService::class.java.name, start.component!!.className)

        // The service is built from the very intent the bridge sent, so the title and body extras
        // pass through.
        val service = Robolectric.buildService(AlertService::class.java, start).create().startCommand(0, 1)
        assertTrue(AlertService.running)
        assertTrue(players.single().isLooping && players.single().isPlaying)
        val n = shadowOf(service.get()).lastForegroundNotification
        assertEquals("⚠ هشدار", n.extras.getString("android.title"))
        assertTrue(shadowOf(n.fullScreenIntent).savedIntent.getBooleanExtra("alert", false))
        // A second start command refreshes the notification but must not create a second player.
        service.startCommand(0, 2)
        assertEquals(1, players.size)

        // No second siren while one runs, and none with the sound off.
        a.bridge.startSiren()
        // running is still true, so no new start is recorded.
        assertNull(shadowOf(app).nextStartedService)

        a.bridge.stopSiren()
        assertEquals(AlertService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // onDestroy is driven here by hand, which clears running.
        service.destroy()
        assertFalse(AlertService.running)
        a.bridge.setSound(false)
        // With sound off, startSiren starts nothing even though no siren is running.
        a.bridge.startSiren()
        assertNull(shadowOf(app).nextStartedService)
    }
}
