/*
 * Hosts one WebView that loads a bundled HTML page and exposes a Bridge object to the page's
 * script as window.Android. Through it the page can send SMS, save device settings, start or stop
 * the siren and read diagnostics. Queued incoming messages are pushed into the page by drain,
 * which runs on resume and whenever deliver is called, but only after the first page load has
 * finished. The companion holds the live activity and a visible flag for other components. Intents
 * carrying the alert extra make the activity show over the lock screen and turn the screen on.
 */
package ir.alravik.app

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.telephony.SmsManager
import android.webkit.JavascriptInterface
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import org.json.JSONObject

class MainActivity : Activity() {
    private lateinit var web: WebView
    /**
     * Stays false until a page load finishes. Until then drain returns early, so queued messages
     * are not evaluated against a page that has not loaded yet.
     */
    @Volatile private var pageReady = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Published first so deliver can reach this activity. onDestroy clears it only while it
        // still points here, so a newer instance is not unset when an older one is destroyed.
        instance = this
        // This handles a fresh launch. onNewIntent repeats the check when an existing instance is
        // reused.
        applyAlertFlags(intent)
        web = WebView(this)
        setContentView(web)

        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = true
            mediaPlaybackRequiresUserGesture = false
            setSupportMultipleWindows(false)
        }
        // Bridge methods are invoked on a WebView-owned background thread, not the UI thread,
        // which is why the UI work inside them is posted with runOnUiThread.
        web.addJavascriptInterface(Bridge(), "Android") // window.Android.*
        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val u = request.url
                // For example, "sms:123?body=hi" has schemeSpecificPart "123?body=hi", which gives
                // number "123" and body "hi". Without "body=" the body is empty.
                if (u.scheme in listOf("sms", "smsto")) {
                    // لینک پیامک به صفحهٔ نوشتن پیام باز می‌شه:
                    val spec = u.schemeSpecificPart // 09xx...?body=...
                    val number = spec.substringBefore('?').substringBefore('&')
                    val body = spec.substringAfter("body=", "")
                    openComposer(number, body)
                    return true
                }
                // Any scheme other than file, such as http or tel, is handed to an external app.
                // If no app resolves it, the exception is swallowed and the WebView still does not
                // navigate. Returning false only for file URLs lets the WebView load local pages
                // itself.
                if (u.scheme != "file") {
                    try { startActivity(Intent(Intent.ACTION_VIEW, u)) } catch (_: Exception) {}
                    return true
                }
                return false
            }
            // This can fire again on later navigations, but it only ever sets the flag to true.
            override fun onPageFinished(view: WebView, url: String) { pageReady = true }
        }
        wireDialogs()

        requestNeededPermissions()
        web.loadUrl("file:///android_asset/index.html")
    }

    // دیالوگ‌های جاوااسکریپت (alert/confirm/prompt) با AlertDialog بومی نشون داده می‌شن.
    private fun wireDialogs() {
        // Returning true tells WebView the app will resolve the JsResult itself. Every button path
        // and the back/cancel path calls confirm or cancel, so the page's script is never left
        // waiting.
        web.webChromeClient = object : WebChromeClient() {
            override fun onJsConfirm(view: WebView, url: String, message: String, result: JsResult): Boolean {
                AlertDialog.Builder(this@MainActivity)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok) { _, _ -> result.confirm() }
                    .setNegativeButton(android.R.string.cancel) { _, _ -> result.cancel() }
                    .setOnCancelListener { result.cancel() }
                    .show()
                return true
            }
            // An alert has a single outcome, so dismissing it with back also confirms.
            override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {
                AlertDialog.Builder(this@MainActivity)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok) { _, _ -> result.confirm() }
                    .setOnCancelListener { result.confirm() }
                    .show()
                return true
            }
            override fun onJsPrompt(view: WebView, url: String, message: String, defaultValue: String?, result: JsPromptResult): Boolean {
                // A null default becomes an empty field. OK returns whatever was typed, including
                // an empty string.
                val input = EditText(this@MainActivity).apply { setText(defaultValue ?: "") }
                AlertDialog.Builder(this@MainActivity)
                    .setMessage(message)
                    .setView(input)
                    .setPositiveButton(android.R.string.ok) { _, _ -> result.confirm(input.text.toString()) }
                    .setNegativeButton(android.R.string.cancel) { _, _ -> result.cancel() }
                    .setOnCancelListener { result.cancel() }
                    .show()
                return true
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Code 1 is the one requestNeededPermissions uses. After any answer, the stored devices
        // JSON is applied again via Ringtone.applyJson, whichever permissions were actually
        // granted.
        if (requestCode == 1) Ringtone.applyJson(this, Store.devicesJson(this))
    }

    private fun requestNeededPermissions() {
        val need = mutableListOf(
            Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS,
            Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
        )
        // POST_NOTIFICATIONS is a runtime permission only from API 33.
        if (Build.VERSION.SDK_INT >= 33) need += Manifest.permission.POST_NOTIFICATIONS
        // Only permissions not yet granted are requested. When none are missing, no dialog is
        // shown and onRequestPermissionsResult is not called.
        val missing = need.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isNotEmpty()) requestPermissions(missing.toTypedArray(), 1)
    }

    // ── صف پیام‌های واردشده → صفحه ───────────────────────────
    private fun drain() {
        // Reads what Store.takePending returns, a JSON array string, where "[]" means there is
        // nothing to pass on. Each entry goes to window.onSmsReceived(sender, body, at) if the
        // page defines it. JSONObject.quote turns the payload into a JavaScript string literal
        // that is parsed inside the page, and parse errors are caught in the script.
        if (!pageReady) return
        val pending = Store.takePending(this)
        if (pending == "[]") return
        web.evaluateJavascript(
            "(function(){try{JSON.parse(${JSONObject.quote(pending)}).forEach(function(m){" +
            "if(window.onSmsReceived)window.onSmsReceived(m.sender,m.body,m.at);});}catch(e){}})();", null
        )
    }

    private fun openComposer(phone: String, text: String) {
        // An smsto: URI plus the sms_body extra opens a messaging app's composer with the number
        // and text prefilled. If no app handles it, nothing happens.
        val i = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:$phone")).putExtra("sms_body", text)
        try { startActivity(i) } catch (_: Exception) {}
    }

    // ── ناقوس هشدار: Activity روی قفل‌صفحه هم بالا بیاد ──────
    private fun applyAlertFlags(i: Intent?) {
        // setShowWhenLocked and setTurnScreenOn exist from API 27, so older devices skip this. The
        // alert extra is set by Notifier for alert notifications.
        if (i != null && i.getBooleanExtra("alert", false) && Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        }
    }
    /**
     * setIntent makes later getIntent calls return this newer intent instead of the launch one.
     */
    override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); setIntent(intent); applyAlertFlags(intent) }

    override fun onResume() {
        super.onResume()
        visible = true
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancelAll()
        drain()
    }
    override fun onPause() { visible = false; super.onPause() }
    override fun onDestroy() { if (instance === this) instance = null; super.onDestroy() }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (web.canGoBack()) web.goBack() else super.onBackPressed()
    }

    // ── پل JS↔Kotlin ─────────────────────────────────────────
    inner class Bridge {
        // ارسال مستقیم پیامک؛ بدون مجوز یا در صورت خطا صفحهٔ نوشتن پیام باز می‌شه
        @JavascriptInterface
        fun send(phone: String, text: String): Boolean {
            // Without SEND_SMS, it asks for permissions again and opens the composer with the text
            // for manual sending. The false result tells the page the message was not sent
            // directly.
            if (checkSelfPermission(Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
                runOnUiThread { requestNeededPermissions(); openComposer(phone, text) }
                return false
            }
            return try {
                // From API 31 the SmsManager comes from the system service; earlier versions use
                // getDefault.
                val sm = if (Build.VERSION.SDK_INT >= 31) getSystemService(SmsManager::class.java)!!
                         else @Suppress("DEPRECATION") SmsManager.getDefault()
                // divideMessage splits text longer than one SMS. Several parts go out as one
                // multipart send. No sent or delivery intents are passed, so true means only that
                // the call did not throw, not that the message was delivered.
                val parts = sm.divideMessage(text)
                if (parts.size > 1) sm.sendMultipartTextMessage(phone, null, parts, null, null)
                else sm.sendTextMessage(phone, null, text, null, null)
                true
            } catch (e: Exception) {
                // Any failure while sending falls back to the composer.
                runOnUiThread { openComposer(phone, text) }
                false
            }
        }

        // تنظیمات دستگاه‌ها ذخیره و روی زنگ اعمال می‌شه
        @JavascriptInterface
        fun setDevices(json: String) {
            // The settings are saved before they are applied, so the stored copy matches what
            // onRequestPermissionsResult later re-applies.
            Store.setDevices(this@MainActivity, json)
            Ringtone.applyJson(this@MainActivity, json)
        }

        @JavascriptInterface
        fun startSiren() {
            // Does nothing when sound is off or AlertService.running is already true, so repeated
            // calls do not start it twice. A failure to start is ignored.
            if (!Store.soundOn(this@MainActivity) || AlertService.running) return
            try { AlertService.start(this@MainActivity, "⚠ هشدار", "") } catch (_: Exception) {}
        }
        @JavascriptInterface
        fun stopSiren() { AlertService.stop(this@MainActivity) }

        @JavascriptInterface
        fun diag(): String {
            // Starts from the JSON returned by Store.diag and adds permission states. "notif" is
            // true below API 33 because no runtime grant exists there, and "sdk" is the API level.
            val d = JSONObject(Store.diag(this@MainActivity))
            d.put("recvSms", checkSelfPermission(Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED)
            d.put("sendSms", checkSelfPermission(Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED)
            d.put("notif", Build.VERSION.SDK_INT < 33 ||
                checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
            d.put("sdk", Build.VERSION.SDK_INT)
            return d.toString()
        }

        @JavascriptInterface
        fun askPermissions() { runOnUiThread { requestNeededPermissions() } }

        @JavascriptInterface
        fun setCharge(on: Boolean) { Charge.setOn(this@MainActivity, on) }

        // سوییچ صدای هشدار کاربر: نوتیف پیامک همیشه می‌آد (Notifier جداست).
        @JavascriptInterface
        fun setSound(on: Boolean) { Store.setSound(this@MainActivity, on) }

        @JavascriptInterface
        fun takePending(): String = Store.takePending(this@MainActivity)
    }

    companion object {
        /**
         * True between onResume and onPause.
         */
        @Volatile var visible = false
        @Volatile private var instance: MainActivity? = null
        /**
         * Does nothing when no activity exists. Otherwise drain runs on that activity's UI thread,
         * and still returns early if the page has not finished loading.
         */
        fun deliver() { instance?.let { a -> a.runOnUiThread { a.drain() } } }
    }
}
