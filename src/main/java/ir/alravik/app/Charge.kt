package ir.alravik.app

import android.content.Context

/**
 * سوییچ شارژ سیم‌کارت: وقتی روشنه، خط‌های اعلام شارژ از پیامک دستگاه برداشته می‌شن.
 */
object Charge {
    private const val PREFS = "alravik"
    private fun prefs(c: Context) = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun setOn(c: Context, on: Boolean) = prefs(c).edit().putBoolean("charge", on).apply()

    // The body without its credit lines, trimmed. Null while the switch is off or when the body
    // has no credit line, so the caller keeps the body as it came.
    fun onDeviceSms(c: Context, sender: String, body: String): String? {
        if (!prefs(c).getBoolean("charge", false)) return null
        val lines = body.lines()
        val kept = lines.filterNot { it.contains("شارژ") }
        if (kept.size == lines.size) return null
        return kept.joinToString("\n").trim()
    }
}
