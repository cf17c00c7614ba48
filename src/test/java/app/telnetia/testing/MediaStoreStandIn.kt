package app.telnetia.testing

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.FileNotFoundException
import java.util.concurrent.atomic.AtomicLong

/**
 * The device's media index, which Robolectric does not have: a stand-in for the MediaStore provider
 * (authority `media`) that answers the app's `MediaStore.Audio.Media` queries from the audio files on the
 * device's storage (`Environment.getExternalStorageDirectory()`, where [put] copies a recording as a
 * person copying files to the phone would), and opens those files for reading by their content URI.
 *
 * Like the platform's index it leaves out `Android/data` and `Android/obb`, gives each file an id of its
 * own that stays while the provider lives, reports `date_added` in seconds and `duration` in milliseconds (read
 * from the WAV header; other formats report 0), and flags as music every file outside the folders the
 * platform's scanner keeps apart (Recordings, Ringtones, Alarms, Notifications, Podcasts, Audiobooks).
 * Selection terms of the forms `column != 0`, `column = ?`, `column > ?` joined by AND are honoured (other
 * terms are not applied), and the sort order's column, `DESC` and `LIMIT n`; other tables answer with no
 * rows, and nothing can be inserted.
 */
class MediaStoreStandIn : ContentProvider() {

    private val ids = LinkedHashMap<String, Long>()

    override fun onCreate(): Boolean = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val columns = projection ?: COLUMNS.toTypedArray()
        val cursor = MatrixCursor(columns)
        if (!isAudio(uri)) return cursor
        var rows = audioFiles().map { row(it) }
        uri.lastPathSegment?.toLongOrNull()?.let { id -> rows = rows.filter { it["_id"] == id } }
        rows = rows.filter { matches(it, selection, selectionArgs) }
        val order = sortOrder.orEmpty()
        val key = order.substringBefore(" ").trim().lowercase().ifEmpty { "_id" }
        rows = rows.sortedWith(compareBy<Map<String, Any?>> { it[key] as? Comparable<Any> })
        if (order.contains(" DESC", ignoreCase = true)) rows = rows.reversed()
        Regex("LIMIT\\s+(\\d+)", RegexOption.IGNORE_CASE).find(order)?.let { rows = rows.take(it.groupValues[1].toInt()) }
        rows.forEach { r -> cursor.addRow(columns.map { r[it.lowercase()] }) }
        // What the app reads through the content URI of a listed file: Robolectric's ContentResolver
        // hands out a registered stream before it asks a provider.
        val resolver = shadowOf(context!!.contentResolver)
        rows.forEach { r ->
            val file = File(r["_data"] as String)
            resolver.registerInputStreamSupplier(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, r["_id"] as Long)) { file.inputStream() }
        }
        return cursor
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val id = uri.lastPathSegment?.toLongOrNull()
        val file = audioFiles().firstOrNull { idOf(it) == id } ?: throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun getType(uri: Uri): String? = if (isAudio(uri)) "vnd.android.cursor.dir/audio" else null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0

    /** `content://media/<volume>/audio/media[/id]` */
    private fun isAudio(uri: Uri): Boolean = uri.pathSegments.let { it.size >= 3 && it[1] == "audio" && it[2] == "media" }

    private fun audioFiles(): List<File> {
        val root = Environment.getExternalStorageDirectory()
        return root.walkTopDown()
            .onEnter { it.relativeTo(root).path !in setOf("Android/data", "Android/obb") }
            .filter { it.isFile && it.extension.lowercase() in EXTENSIONS }
            .sortedWith(compareBy({ it.lastModified() }, { it.path }))
            .toList()
            .onEach { idOf(it) }
    }

    private fun idOf(f: File): Long = ids.getOrPut(f.absolutePath) { nextId.incrementAndGet() }

    private fun row(f: File): Map<String, Any?> {
        val root = Environment.getExternalStorageDirectory()
        val relative = f.parentFile!!.relativeTo(root).path.let { if (it.isEmpty()) "" else "$it/" }
        val head = f.inputStream().use { it.readNBytes(65536) }
        val top = relative.substringBefore("/")
        return mapOf(
            "_id" to idOf(f),
            "_display_name" to f.name,
            "title" to f.nameWithoutExtension,
            "_data" to f.absolutePath,
            "relative_path" to relative,
            "_size" to f.length(),
            "date_added" to f.lastModified() / 1000,
            "date_modified" to f.lastModified() / 1000,
            "duration" to Wav.durationMs(head, f.length()),
            "mime_type" to if (f.extension.lowercase() == "wav") "audio/x-wav" else "audio/${f.extension.lowercase()}",
            "is_music" to if (top in NOT_MUSIC) 0 else 1,
            "is_recording" to if (top == Environment.DIRECTORY_RECORDINGS) 1 else 0,
            "volume_name" to MediaStore.VOLUME_EXTERNAL_PRIMARY,
        )
    }

    private fun matches(r: Map<String, Any?>, selection: String?, args: Array<out String>?): Boolean {
        if (selection.isNullOrBlank()) return true
        var next = 0
        return selection.split(Regex("\\s+AND\\s+", RegexOption.IGNORE_CASE)).all { term ->
            val m = Regex("\\(?\\s*(\\w+)\\s*(!=|<>|=|>|<)\\s*(\\?|[\\w.]+)\\s*\\)?").matchEntire(term.trim()) ?: return@all true
            val (col, op, raw) = m.destructured
            val want = if (raw == "?") args?.getOrNull(next++) else raw
            val have = r[col.lowercase()]
            val cmp = if (have is Number) want?.toDoubleOrNull()?.let { have.toDouble().compareTo(it) } else have?.toString()?.compareTo(want ?: "")
            when (op) {
                "=" -> cmp == 0
                "!=", "<>" -> cmp != 0
                ">" -> cmp != null && cmp > 0
                else -> cmp != null && cmp < 0
            }
        }
    }

    companion object {
        /** Ids are never given twice in the JVM, as the platform's index never reuses one. */
        private val nextId = AtomicLong()
        private val EXTENSIONS = setOf("wav", "mp3", "m4a", "aac", "amr", "ogg", "opus", "3gp", "flac")
        private val NOT_MUSIC = setOf("Recordings", "Ringtones", "Alarms", "Notifications", "Podcasts", "Audiobooks")
        private val COLUMNS = listOf("_id", "_display_name", "title", "_data", "relative_path", "_size", "date_added",
            "date_modified", "duration", "mime_type", "is_music", "is_recording", "volume_name")

        /** Registers the stand-in as the `media` provider of the running Robolectric application. */
        fun install(): MediaStoreStandIn = Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)

        /**
         * Copies [bytes] onto the device's storage at [path] (relative to the storage root, e.g.
         * `Recordings/call.wav`), as a person copying a recording to the phone would; returns the file.
         */
        fun put(path: String, bytes: ByteArray): File =
            File(Environment.getExternalStorageDirectory(), path).apply { parentFile!!.mkdirs(); writeBytes(bytes) }
    }
}
