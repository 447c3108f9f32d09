/*
 * Checks the cold start as a phone would perform it. MainActivity loads the bundled page, exposes
 * the bridge under the name the Host helpers read, and asks for its permissions in one request.
 */
package ir.alravik.app

import android.Manifest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    /** The README's start: the host launches MainActivity as a phone would. */
    @Test fun startShowsThePageWithTheBridgeAndAsksForPermissions() {
        val a = launch().get()
        assertEquals("file:///android_asset/index.html", shadowOf(a.web).lastLoadedUrl)
        assertNotNull(a.bridge)
        val asked = shadowOf(a).lastRequestedPermission
        // Request code 1 is also the code BridgeTest answers to make the saved devices apply
        // again.
        assertEquals(1, asked.requestCode)
        // containsAll allows further permissions in the same request.
        assertTrue(asked.requestedPermissions.toList().containsAll(listOf(
            Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS, Manifest.permission.POST_NOTIFICATIONS)))
        // Prints a one-line summary of the start to the test output.
        println("started: ${a.title} shows ${shadowOf(a.web).lastLoadedUrl}; asked for ${asked.requestedPermissions.toList()}")
    }
}
