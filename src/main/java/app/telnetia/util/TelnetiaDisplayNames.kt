/*
 * Turns a recording file name into a display title by stripping, in order, the audio extension, a
 * trailing date-time or date, and a trailing run of digits, then trimming.
 */
package app.telnetia.util

import kotlin.text.Regex
import kotlin.text.RegexOption

object TelnetiaDisplayNames {

    private val EXT = Regex("""\.(m4a|mp3|wav|aac|opus|3gp|amr|ogg)$""", RegexOption.IGNORE_CASE)
    private val DATETIME = Regex("""[\s_-]*\d{4}[-_]?\d{2}[-_]?\d{2}[\s_T-]+\d{2}[-_:]?\d{2}[-_:]?\d{2}$""")
    private val DATE = Regex("""(?<!\d)[\s_-]*\d{4}[-_]?\d{2}[-_]?\d{2}$""")
    private val LONG_DIGITS = Regex("""[\s_-]+\d{8,}$""")

    fun clean(raw: String?): String {
        if (raw.isNullOrBlank()) return ""
        // The extension goes first because the other patterns anchor at the end:
        // 'Call_123456789.mp3' becomes 'Call'.
        return raw
            .replace(EXT, "")
            .replace(DATETIME, "")
            .replace(DATE, "")
            .replace(LONG_DIGITS, "")
            .trim()
            .trim('_', '-')
    }
}
