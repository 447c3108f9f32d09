/*
 * Makes sure a ringtone entry holding the bundled siren audio exists, then gives that ringtone to
 * every contact matching each given phone number. The ringtone's URI is cached in the
 * shared-preferences file that Store also uses, under the key "ringUri". apply creates a
 * device-local contact when none matches a number. It returns early when contacts permission is
 * missing or no siren URI can be produced. applyJson is the asynchronous entry point that takes a
 * JSON array of numbers; a failure on one number is swallowed so the remaining numbers are still
 * processed.
 */
package ir.alravik.app

import android.Manifest
import android.content.ContentProviderOperation
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.ContactsContract
import android.provider.MediaStore
import org.json.JSONArray
import java.io.File

/**
 * Sets a contact-specific ringtone in the phone's Contacts app: a contact is
 * found or created per device phone and gets the ALRAVIK siren as its custom
 * call ringtone, so calls from that number ring with the siren.
 */
object Ringtone {
    private const val TITLE = "ALRAVIK Siren"

    /**
     * Both permissions are required because apply both queries and writes contacts; a missing one
     * makes apply do nothing.
     */
    fun hasPerm(c: Context): Boolean =
        c.checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED &&
            c.checkSelfPermission(Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED

    /**
     * Returns the cached URI only while it can still be opened for reading; otherwise it writes a
     * new copy of the raw siren and caches that. It returns null when no copy could be made.
     */
    private fun sirenUri(c: Context): Uri? {
        val sp = c.getSharedPreferences("alravik", Context.MODE_PRIVATE)
        sp.getString("ringUri", null)?.let {
            try {
                // Opening and immediately closing a stream only proves the entry still exists; a
                // deleted entry throws and falls through to recreation.
                c.contentResolver.openInputStream(Uri.parse(it))?.close(); return Uri.parse(it)
            } catch (e: Exception) { /* fall through to re-create */ }
        }
        return try {
            var uri: Uri? = null
            // From API 29 the audio goes into the shared MediaStore Ringtones collection; older
            // versions copy it into the app-specific external files directory and use a file URI.
            if (Build.VERSION.SDK_INT >= 29) {
                val v = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, "alravik_siren.mp3")
                    put(MediaStore.MediaColumns.TITLE, TITLE)
                    put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg")
                    put(MediaStore.Audio.Media.RELATIVE_PATH, Environment.DIRECTORY_RINGTONES)
                    put(MediaStore.Audio.Media.IS_RINGTONE, 1)
                }
                // insert can return null, in which case nothing is written and null is returned
                // without caching.
                uri = c.contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v)
                uri?.let { c.contentResolver.openOutputStream(it)?.use { o -> c.resources.openRawResource(R.raw.siren).use { i -> i.copyTo(o) } } }
            } else {
                try {
                    val f = File(c.getExternalFilesDir(Environment.DIRECTORY_RINGTONES), "alravik_siren.mp3")
                    f.parentFile?.mkdirs()
                    c.resources.openRawResource(R.raw.siren).use { i -> f.outputStream().use { o -> i.copyTo(o) } }
                    uri = Uri.fromFile(f)
                } catch (e: Exception) { }
            }
            // Only a non-null URI is cached, so a failed attempt is retried on the next call.
            uri?.let { sp.edit().putString("ringUri", it.toString()).apply() }
            uri
        } catch (e: Exception) { null }
    }

    // Last 9 digits of a number; shorter results are skipped.
    private fun last9(p: String) = Store.last10(p).takeLast(9)

    /**
     * Calls are serialised on the Ringtone object, so two background runs cannot both find no
     * contact for a number and each create one.
     */
    @Synchronized
    fun apply(c: Context, phones: List<String>) {
        if (!hasPerm(c)) return
        val ring = sirenUri(c) ?: return
        val r = c.contentResolver
        for (p in phones) {
            // The numbers are normalised first, so "12-345" yields "12345" (5 digits) and is
            // skipped, while any number with 9 or more digits passes.
            if (last9(p).length < 7) continue
            try {
                // find existing contact(s) for this phone
                val uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(p))
                val ids = ArrayList<Long>()
                // PhoneLookup can match several contacts for one number; each one collects an id
                // and later gets the ringtone.
                r.query(uri, arrayOf(ContactsContract.PhoneLookup._ID), null, null, null)?.use {
                    while (it.moveToNext()) ids.add(it.getLong(0))
                }
                // The new raw contact has a null account type and name, making it local to the
                // device; both data rows point at it through back-reference 0, the first
                // operation's result.
                if (ids.isEmpty()) {
                    // create a minimal local contact
                    val ops = arrayListOf<ContentProviderOperation>(
                        ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                            .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                            .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build(),
                        ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, "ALRAVIK $p").build(),
                        ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, p)
                            .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE).build(),
                    )
                    // The batch yields raw-contact ids, but CUSTOM_RINGTONE is set on aggregated
                    // contacts, so the lookup is repeated to get their ids.
                    r.applyBatch(ContactsContract.AUTHORITY, ops)
                    // re-resolve new ids
                    r.query(uri, arrayOf(ContactsContract.PhoneLookup._ID), null, null, null)?.use {
                        while (it.moveToNext()) ids.add(it.getLong(0))
                    }
                }
                for (id in ids) {
                    val v = ContentValues().apply { put(ContactsContract.Contacts.CUSTOM_RINGTONE, ring.toString()) }
                    // The update targets the aggregated contact by id; its row count is ignored.
                    r.update(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, id.toString()), v, null, null)
                }
            } catch (e: Exception) { }
        }
    }

    /**
     * Runs on a new thread because the lookups, inserts and file copy block; malformed JSON ends
     * the thread without changing any contact.
     */
    fun applyJson(c: Context, json: String) {
        Thread {
            try {
                val a = JSONArray(json)
                apply(c, (0 until a.length()).map { a.getString(it) })
            } catch (e: Exception) { }
        }.start()
    }
}
