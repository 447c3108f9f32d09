package ir.alravik.app

import android.content.Intent
import android.os.Binder
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import com.android.internal.telephony.ISms
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager
import java.io.ByteArrayOutputStream
import java.lang.reflect.Proxy

// What the host gives the app in tests: its start, its page, the bridge, SMS in and out.

val app get() = RuntimeEnvironment.getApplication()

fun launch(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()

val MainActivity.web get() = findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
val MainActivity.bridge get() = shadowOf(web).getJavascriptInterface("Android") as MainActivity.Bridge

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Binds the host's SMS service, which the test host lacks, so SmsManager splits text for real. */
fun bindSmsService() {
    val binder = Binder()
    val sms = Proxy.newProxyInstance(ISms::class.java.classLoader, arrayOf(ISms::class.java)) { _, m, _ ->
        when (m.returnType) {
            android.os.IBinder::class.java -> binder
            java.lang.Boolean.TYPE -> false
            java.lang.Integer.TYPE -> 0
            java.lang.Long.TYPE -> 0L
            else -> null
        }
    } as ISms
    binder.attachInterface(sms, "com.android.internal.telephony.ISms")
    ShadowServiceManager.addBinderService("isms", ISms::class.java, sms)
}

/** An SMS-DELIVER PDU with UCS-2 text, as the radio hands it over. */
fun pdu(from: String, text: String): ByteArray {
    val digits = from.removePrefix("+")
    val o = ByteArrayOutputStream()
    o.write(0); o.write(4); o.write(digits.length); o.write(if (from.startsWith("+")) 0x91 else 0x81)
    (if (digits.length % 2 == 1) digits + "F" else digits).chunked(2).forEach { o.write("${it[1]}${it[0]}".toInt(16)) }
    o.write(0); o.write(8); o.write(ByteArray(7) { 0x11 })
    val ud = text.toByteArray(Charsets.UTF_16BE)
    o.write(ud.size); o.write(ud)
    return o.toByteArray()
}

fun receive(vararg pdus: ByteArray) {
    app.sendBroadcast(Intent("android.provider.Telephony.SMS_RECEIVED")
        .putExtra("pdus", arrayOf<Any>(*pdus)).putExtra("format", "3gpp"))
    idle()
}
