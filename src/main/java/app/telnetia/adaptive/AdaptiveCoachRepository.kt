package app.telnetia.adaptive

import org.json.JSONArray
import org.json.JSONObject

/**
 * Case-sensitive: "sales" gives the fallback, as do null, blank or unknown names.
 */
inline fun <reified T : Enum<T>> enumValueOfSafe(name: String?, fallback: T): T =
    runCatching { if (name.isNullOrBlank()) fallback else enumValueOf<T>(name) }.getOrElse { fallback }

/**
 * Absent, null, zero, negative or non-numeric values all give null.
 */
private fun JSONObject.optLongNullable(key: String): Long? =
    if (!has(key) || isNull(key)) null else optLong(key).takeIf { it > 0 }

private fun JSONArray?.toStringList(): List<String> =
    if (this == null) emptyList() else (0 until length()).mapNotNull { optString(it).takeIf(String::isNotBlank) }

/**
 * Non-object elements and null mapper results are dropped.
 */
private fun <T> JSONArray?.toList(mapper: (JSONObject) -> T?): List<T> =
    if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it)?.let(mapper) }
