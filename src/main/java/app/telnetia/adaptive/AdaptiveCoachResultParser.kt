/*
 * Turns raw model text into an AdaptiveCoachResult, or null when no JSON object can be read from
 * it; field mapping is left to the repository JSON bridge.
 */
package app.telnetia.adaptive

import org.json.JSONObject

class AdaptiveCoachResultParser {

    private val repoJson = AdaptiveCoachRepositoryJsonBridge()

    fun parseOrNull(audioId: String, raw: String): AdaptiveCoachResult? {
        // "```json" is stripped before plain "```", since the reverse order would leave a leading
        // "json".
        val cleaned = raw
            .trim()
            .removePrefix("```json")
            .removePrefix("```")
            .removeSuffix("```")
            .trim()

        // If the whole text fails, this retries on the span from the first '{' to the last '}':
        // "Sure: {"a":1} ok" becomes {"a":1}.
        return parseObject(audioId, cleaned)
            ?: cleaned
                .substringAfter('{', missingDelimiterValue = "")
                .substringBeforeLast('}', missingDelimiterValue = "")
                .takeIf { it.isNotBlank() }
                ?.let { parseObject(audioId, "{$it}") }
    }

    private fun parseObject(audioId: String, json: String): AdaptiveCoachResult? {
        // Bad JSON and mapping errors both become null.
        return runCatching {
            repoJson.fromJsonObject(audioId, JSONObject(json))
        }.getOrNull()
    }
}
