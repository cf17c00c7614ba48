/*
 * Maps a regex match to its text, lowercased with US locale rules.
 */
package app.telnetia.ui.v2

import java.util.Locale
import kotlin.text.MatchResult

private object InferTagsLowercase : (MatchResult) -> String {
    override fun invoke(it: MatchResult): String = it.value.lowercase(Locale.US)
}
