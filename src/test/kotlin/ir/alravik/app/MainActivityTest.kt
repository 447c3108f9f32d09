/*
 * Robolectric tests of MainActivity as the host of its WebView page. They cover launching from an
 * alert, handing over the pending queue, routing links, completing JavaScript alert, confirm and
 * prompt results, the diag report, and back navigation. Page events are fed straight to the shadow
 * WebView's clients, so no page actually loads.
 */
package ir.alravik.app

import android.app.AlertDialog
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.WebResourceRequest
import android.widget.EditText
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The bundled page's URL, passed to the clients as the loaded page and expected as a link that
     * stays inside the WebView.
     */
    private val page = "file:///android_asset/index.html"

    @Test fun openedFromANotificationItShowsOverTheLockScreenAndHandsOverTheQueue() {
        // Posts a notification that opening from the alert must clear.
        Notifier.show(app, "09121234567", "باز شد")
        Store.addPending(app, "09121234567", "باز شد", 1L)
        val c = launch(Intent(app, MainActivity::class.java).putExtra("alert", true))
        val a = c.get()
        // The alert extra makes the activity show over the lock screen and turn the screen on.
        assertTrue(shadowOf(a).showWhenLocked && shadowOf(a).turnScreenOn)
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
        // The queue waits for the page to load, then goes to it on the next resume.
        shadowOf(a.web).webViewClient.onPageFinished(a.web, page)
        // The resume that follows the finished load delivers the queue to the page. Once the page
        // has received it, the queue is empty and reads "[]".
        c.pause().resume()
        assertTrue(shadowOf(a.web).lastEvaluatedJavascript.contains("باز شد"))
        assertEquals("[]", a.bridge.takePending())

        val plain = launch().get()
        assertFalse(shadowOf(plain).showWhenLocked)
        // An alert intent that arrives later through onNewIntent also turns on lock-screen
        // display.
        launch().newIntent(Intent().putExtra("alert", true)).get().let { assertTrue(shadowOf(it).showWhenLocked) }
    }

    /**
     * A main-frame GET with a user gesture; the requests in this file differ only in their URL.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test fun smsLinksOpenTheComposerOtherLinksTheSystemAndFilesStay() {
        val a = launch().get()
        val client = shadowOf(a.web).webViewClient
        // The body is percent-encoded UTF-8 and reaches the composer decoded, as "وضعیت 1".
        // Returning true keeps the WebView from loading the sms link itself.
        assertTrue(client.shouldOverrideUrlLoading(a.web, request("sms:09121234567?body=%D9%88%D8%B6%D8%B9%DB%8C%D8%AA%201")))
        val composer = shadowOf(a).nextStartedActivity
        assertEquals(Uri.parse("smsto:09121234567"), composer.data)
        assertEquals("وضعیت 1", composer.getStringExtra("sms_body"))
        // Web links are also taken over and sent to the system as ACTION_VIEW.
        assertTrue(client.shouldOverrideUrlLoading(a.web, request("https://example.org/")))
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).nextStartedActivity.action)
        // The bundled page returns false, so the WebView loads it.
        assertFalse(client.shouldOverrideUrlLoading(a.web, request(page)))
    }

    @Test fun javaScriptDialogsCompleteTheirResults() {
        val a = launch().get()
        val chrome = shadowOf(a.web).webChromeClient
        val done = mutableListOf<JsResult>()
        // Each click or cancel is followed by idle so that the dialog's listeners run before the
        // assertions.
        fun button(which: Int) { ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick(); idle() }
        fun cancel() { ShadowAlertDialog.getLatestAlertDialog().cancel(); idle() }

        // The callback records every result that the dialog confirms or cancels.
        val alert = JsResult { done += it }
        chrome.onJsAlert(a.web, page, "ذخیره شد", alert)
        // Dismissing an alert without a button still completes its result once.
        cancel()
        assertEquals(listOf(alert), done)

        val confirm = JsResult { done += it }
        chrome.onJsConfirm(a.web, page, "حذف شود؟", confirm)
        button(DialogInterface.BUTTON_POSITIVE)
        // The positive button confirms the result as true.
        assertTrue(done.last() === confirm && confirm.result)
        val refused = JsResult { done += it }
        chrome.onJsConfirm(a.web, page, "حذف شود؟", refused)
        button(DialogInterface.BUTTON_NEGATIVE)
        // The negative button cancels the confirm instead of confirming it false.
        assertTrue(shadowOf(refused).wasCancelled())

        val prompt = JsPromptResult { done += it }
        chrome.onJsPrompt(a.web, page, "شماره؟", "09", prompt)
        (shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).view as EditText).setText("09121234567")
        button(DialogInterface.BUTTON_POSITIVE)
        assertEquals("09121234567", prompt.stringResult)
        val dropped = JsPromptResult { done += it }
        // A null default still shows the dialog, and cancelling it cancels the result.
        chrome.onJsPrompt(a.web, page, "شماره؟", null, dropped)
        cancel()
        assertTrue(shadowOf(dropped).wasCancelled())
    }

    @Test fun diagReportsPermissionsAndSdk() {
        val d = JSONObject(launch().get().bridge.diag())
        // A fresh test grants nothing, so the three permission flags are false, while sound
        // defaults to on.
        assertEquals(listOf(false, false, false, true), listOf("recvSms", "sendSms", "notif", "sound").map(d::getBoolean))
        // sdk reports the SDK level the tests run at.
        assertEquals(35, d.getInt("sdk"))
    }

    @Test fun backGoesBackInThePageWhileItCan() {
        val a = launch().get()
        shadowOf(a.web).pushEntryToHistory(page)
        // Two history entries let the page go back exactly once.
        shadowOf(a.web).pushEntryToHistory("$page#send")
        a.onBackPressed()
        assertEquals(1, shadowOf(a.web).goBackInvocations)
        assertFalse(a.isFinishing)
        // With nothing left to go back to, back finishes the activity.
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }
}
