/*
 * Holds the app's persistent state in one private preferences file: the device list as JSON, the
 * sound flag, a queue of pending device messages and a short receive log. Phone numbers are
 * compared on their last nine normalised digits. The queue and log are read-modify-write JSON
 * strings, and their writers are synchronised on Store so concurrent calls do not lose entries.
 */
package ir.alravik.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object Store {
    private const val PREFS = "alravik"
    private fun prefs(c: Context) = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // Digits of any script are normalised to ASCII before keeping the last 10.
    fun last10(p: String) = buildString {
        for (ch in p) {
            val d = Character.digit(ch, 10)
            // Character.digit returns -1 for non-digits, so symbols are dropped: "+44 1234-567890"
            // gives "441234567890", then last 10 gives "1234567890".
            if (d >= 0) append('0' + d)
        }
    }.takeLast(10)

    fun setDevices(c: Context, json: String) = prefs(c).edit().putString("devices", json).apply()
    fun devicesJson(c: Context) = prefs(c).getString("devices", "[]") ?: "[]"
    fun setSound(c: Context, on: Boolean) = prefs(c).edit().putBoolean("sound", on).apply()
    /**
     * Sound defaults to on until setSound stores false.
     */
    fun soundOn(c: Context) = prefs(c).getBoolean("sound", true)

    fun isDevice(c: Context, sender: String): Boolean {
        // "+441234567890" and "01234567890" both reduce to "234567890", so international and local
        // forms match.
        val s = last10(sender).takeLast(9)
        // Senders with fewer than 7 digits, such as short service codes, are never treated as
        // devices.
        if (s.length < 7) return false
        return try {
            val a = JSONArray(prefs(c).getString("devices", "[]"))
            (0 until a.length()).any { last10(a.getString(it)).takeLast(9) == s }
        } catch (e: Exception) { false }
    }

    // Persistent queue of received device messages, kept until taken.
    @Synchronized
    fun addPending(c: Context, sender: String, body: String, at: Long) {
        // An unparsable queue is replaced by an empty one, dropping whatever it held.
        val arr = try { JSONArray(prefs(c).getString("pending", "[]")) } catch (e: Exception) { JSONArray() }
        arr.put(JSONObject().put("sender", sender).put("body", body).put("at", at))
        prefs(c).edit().putString("pending", arr.toString()).apply()
    }

    @Synchronized
    fun takePending(c: Context): String {
        val v = prefs(c).getString("pending", "[]") ?: "[]"
        // Reading and clearing happen under the same lock as addPending, so no message can be
        // added in between and lost.
        prefs(c).edit().remove("pending").apply()
        return v
    }

    // small persistent receive LOG for diagnosis (sender + whether it matched)
    @Synchronized
    fun log(c: Context, sender: String, matched: Boolean) {
        val a = try { JSONArray(prefs(c).getString("rxlog", "[]")) } catch (e: Exception) { JSONArray() }
        val n = JSONArray().put(JSONObject().put("sender", sender).put("matched", matched).put("at", System.currentTimeMillis()))
        // The log keeps the newest entry first and at most 8 entries: the new one plus up to 7
        // earlier ones.
        for (i in 0 until minOf(a.length(), 7)) n.put(a.get(i))
        prefs(c).edit().putString("rxlog", n.toString()).apply()
    }

    // diagnostic snapshot: device set + recent receives (sender/time), NO bodies
    fun diag(c: Context): String {
        val o = JSONObject()
        // Each stored value is parsed on its own, so a corrupt one shows as an empty array instead
        // of failing the whole snapshot.
        o.put("devices", try { JSONArray(prefs(c).getString("devices", "[]")) } catch (e: Exception) { JSONArray() })
        o.put("log", try { JSONArray(prefs(c).getString("rxlog", "[]")) } catch (e: Exception) { JSONArray() })
        o.put("sound", soundOn(c))
        return o.toString()
    }
}
