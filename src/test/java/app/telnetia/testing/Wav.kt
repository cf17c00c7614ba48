package app.telnetia.testing

import java.io.ByteArrayOutputStream

/**
 * Makes WAV recordings for the tests and the driver: [seconds] of silence (8 kHz, 8-bit mono) whose
 * RIFF `LIST`/`INFO`/`ICMT` comment carries the call's words, which is where the replacement server
 * (`stubs/server`, `Audio.java`) takes a recording's words from. Without words the file has no comment,
 * and the server finds nothing to transcribe.
 */
object Wav {
    private const val RATE = 8000

    fun bytes(seconds: Int, words: String?): ByteArray {
        val info = words?.let { "INFO".toByteArray() + chunk("ICMT", it.toByteArray() + 0) }
        val fmt = le(1, 2) + le(1, 2) + le(RATE, 4) + le(RATE, 4) + le(1, 2) + le(8, 2)
        val chunks = chunk("fmt ", fmt) + (info?.let { chunk("LIST", it) } ?: ByteArray(0)) +
            chunk("data", ByteArray(seconds * RATE) { 0x80.toByte() })
        return ByteArrayOutputStream().apply {
            write("RIFF".toByteArray()); write(le(4 + chunks.size, 4)); write("WAVE".toByteArray()); write(chunks)
        }.toByteArray()
    }

    /**
     * The length of a WAV recording in milliseconds (data bytes over byte rate), or 0 when [b] is no WAV.
     * [b] may be the file's head only; [fileSize] is the whole file's length.
     */
    fun durationMs(b: ByteArray, fileSize: Long = b.size.toLong()): Long {
        if (b.size < 12 || String(b, 0, 4) != "RIFF" || String(b, 8, 4) != "WAVE") return 0
        var byteRate = 0L
        var pos = 12
        while (pos + 8 <= b.size) {
            val size = read(b, pos + 4)
            when (String(b, pos, 4)) {
                "fmt " -> byteRate = read(b, pos + 16)
                "data" -> return if (byteRate > 0) minOf(size, fileSize - pos - 8) * 1000 / byteRate else 0
            }
            pos += 8 + size.toInt() + (size.toInt() and 1)
        }
        return 0
    }

    private fun chunk(id: String, body: ByteArray) =
        id.toByteArray() + le(body.size, 4) + body + ByteArray(body.size and 1)

    private fun le(v: Int, n: Int) = ByteArray(n) { (v shr (8 * it)).toByte() }

    private fun read(b: ByteArray, at: Int): Long =
        (0 until 4).fold(0L) { acc, i -> acc or ((b[at + i].toLong() and 0xff) shl (8 * i)) }
}
