/*
 * Stores coach results as JSON strings in private SharedPreferences and reads them back. A save
 * writes one entry per audio id plus a pointer to the most recent id, then hands the result to
 * ConversationPatternStore. Reads go through fromJson, which rebuilds every nested list and maps
 * unknown enum names to per-field defaults. toJson and fromJson must use the same key names, or
 * saved data will come back as defaults. The top-level JSON helpers include enumValueOfSafe, which
 * the JSON bridge uses.
 */
package app.telnetia.adaptive

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * A null or blank name returns the fallback without lookup. An unknown name makes enumValueOf
 * throw, and runCatching turns that into the fallback. The match is case-sensitive, so "sales"
 * falls back while "SALES" resolves.
 */
inline fun <reified T : Enum<T>> enumValueOfSafe(name: String?, fallback: T): T =
    runCatching { if (name.isNullOrBlank()) fallback else enumValueOf<T>(name) }.getOrElse { fallback }

/**
 * A key that is absent or explicit JSON null gives null. So does any value of zero or below,
 * including a non-numeric value, because optLong reports that as 0.
 */
private fun JSONObject.optLongNullable(key: String): Long? =
    if (!has(key) || isNull(key)) null else optLong(key).takeIf { it > 0 }

/**
 * A null array gives an empty list, and blank entries are dropped, so ["a", "", " "] becomes
 * ["a"].
 */
private fun JSONArray?.toStringList(): List<String> =
    if (this == null) emptyList() else (0 until length()).mapNotNull { optString(it).takeIf(String::isNotBlank) }

/**
 * Elements that are not JSON objects, and elements the mapper turns into null, are skipped rather
 * than failing the whole list.
 */
private fun <T> JSONArray?.toList(mapper: (JSONObject) -> T?): List<T> =
    if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it)?.let(mapper) }

/**
 * Results are keyed by audio id, so saving a second result for the same audio id replaces the
 * first.
 */
class AdaptiveCoachRepository(private val context: Context) {
    /**
     * Uses the application context, so the preferences handle stays valid whatever Context the
     * repository was built from.
     */
    private val prefs: SharedPreferences = context.applicationContext
        .getSharedPreferences("telnetia_adaptive_results", Context.MODE_PRIVATE)
    /**
     * apply() writes asynchronously. The latest_audio_id pointer is updated on every save, so
     * getLatestResult follows the most recent save rather than the newest createdAt.
     */
    fun saveResult(result: AdaptiveCoachResult) { prefs.edit().putString("result_${result.audioId}", toJson(result).toString()).putString("latest_audio_id", result.audioId).apply(); ConversationPatternStore(context).record(result) }
    /**
     * Returns null when nothing is stored for the id or when the stored text no longer parses.
     */
    fun getResult(audioId: String): AdaptiveCoachResult? = prefs.getString("result_$audioId", null)?.let { fromJson(it) }
    /**
     * Two lookups: the pointer first, then the result it names. Null before any save.
     */
    fun getLatestResult(): AdaptiveCoachResult? = prefs.getString("latest_audio_id", null)?.let { getResult(it) }
    fun toJson(result: AdaptiveCoachResult): JSONObject = JSONObject().apply {
        // Null ids are written as JSONObject.NULL, so the key still exists and fromJson's isNull
        // check reads it back as null.
        put("id", result.id); put("audioId", result.audioId); put("transcriptId", result.transcriptId ?: JSONObject.NULL); put("summaryId", result.summaryId ?: JSONObject.NULL)
        put("callType", result.callType.name); put("professionContext", result.professionContext); put("conversationPurpose", result.conversationPurpose); put("customerIntent", result.customerIntent.name)
        put("customerIntentScore", result.customerIntentScore); put("dealStage", result.dealStage.name); put("closingProbability", result.closingProbability); put("confidenceLevel", result.confidenceLevel.name); put("source", result.source.name)
        put("personalCoachingTip", result.personalCoachingTip); put("summaryForUser", result.summaryForUser); put("createdAt", result.createdAt); put("updatedAt", result.updatedAt)
        // Enums are written by name, which is exactly the string fromJson hands back to valueOf.
        put("objections", JSONArray(result.objections.map { JSONObject().put("category", it.category.name).put("evidence", it.evidence).put("recommendedResponse", it.recommendedResponse) }))
        put("buyingSignals", JSONArray(result.buyingSignals.map { JSONObject().put("signal", it.signal).put("evidence", it.evidence).put("strength", it.strength.name) }))
        put("riskSignals", JSONArray(result.riskSignals.map { JSONObject().put("signal", it.signal).put("evidence", it.evidence).put("severity", it.severity.name) }))
        put("userMistakesOrGaps", JSONArray(result.userMistakesOrGaps))
        put("nextBestActions", JSONArray(result.nextBestActions.map { JSONObject().put("title", it.title).put("description", it.description).put("priority", it.priority.name).put("dueTimeSuggestion", it.dueTimeSuggestion).put("reason", it.reason).put("actionType", it.actionType.name) }))
        put("followUpMessages", JSONArray(result.followUpMessages.map { JSONObject().put("tone", it.tone.name).put("channel", it.channel.name).put("message", it.message).put("copyReady", it.copyReady).put("shareReady", it.shareReady) }))
        put("reminderSuggestion", JSONObject().put("shouldCreateReminder", result.reminderSuggestion.shouldCreateReminder).put("suggestedTime", result.reminderSuggestion.suggestedTime).put("reason", result.reminderSuggestion.reason))
    }
    // Blank or unknown enum names fall back to defaults; unparsable JSON yields null.
    fun fromJson(raw: String): AdaptiveCoachResult? = runCatching {
        // Parsing is wrapped in runCatching, so any exception below, not only a malformed string,
        // makes the whole call return null.
        val json = JSONObject(raw)
        // Missing scalars get defaults: an id derived from the current time, "latest" for audioId,
        // and now for both timestamps. isNull is also true for an absent key, so missing ids
        // become null. Enum defaults vary by field, such as MEDIUM for strength and priority,
        // SEND_MESSAGE for actions, LOW confidence and FALLBACK source. copyReady and shareReady
        // default to true, and a missing reminderSuggestion becomes (false, "", "").
        AdaptiveCoachResult(
            id = json.optString("id", "adaptive_${System.currentTimeMillis()}"), audioId = json.optString("audioId", "latest"), transcriptId = json.takeUnless { it.isNull("transcriptId") }?.optLong("transcriptId"), summaryId = json.takeUnless { it.isNull("summaryId") }?.optLong("summaryId"),
            callType = runCatching { CallType.valueOf(json.optString("callType")) }.getOrDefault(CallType.UNKNOWN), professionContext = json.optString("professionContext", "General Professional"), conversationPurpose = json.optString("conversationPurpose", "Unknown"),
            customerIntent = runCatching { CustomerIntent.valueOf(json.optString("customerIntent")) }.getOrDefault(CustomerIntent.UNKNOWN), customerIntentScore = json.optInt("customerIntentScore", 0), dealStage = runCatching { DealStage.valueOf(json.optString("dealStage")) }.getOrDefault(DealStage.UNKNOWN), closingProbability = json.optInt("closingProbability", 0),
            objections = arr(json.optJSONArray("objections")) { Objection(runCatching { ObjectionCategory.valueOf(it.optString("category")) }.getOrDefault(ObjectionCategory.UNKNOWN), it.optString("evidence"), it.optString("recommendedResponse")) },
            buyingSignals = arr(json.optJSONArray("buyingSignals")) { BuyingSignal(it.optString("signal"), it.optString("evidence"), runCatching { SignalStrength.valueOf(it.optString("strength")) }.getOrDefault(SignalStrength.MEDIUM)) },
            riskSignals = arr(json.optJSONArray("riskSignals")) { RiskSignal(it.optString("signal"), it.optString("evidence"), runCatching { SignalStrength.valueOf(it.optString("severity")) }.getOrDefault(SignalStrength.MEDIUM)) },
            userMistakesOrGaps = strings(json.optJSONArray("userMistakesOrGaps")), nextBestActions = arr(json.optJSONArray("nextBestActions")) { NextBestAction(it.optString("title"), it.optString("description"), runCatching { Priority.valueOf(it.optString("priority")) }.getOrDefault(Priority.MEDIUM), it.optString("dueTimeSuggestion"), it.optString("reason"), runCatching { ActionType.valueOf(it.optString("actionType")) }.getOrDefault(ActionType.SEND_MESSAGE)) },
            followUpMessages = arr(json.optJSONArray("followUpMessages")) { FollowUpMessage(runCatching { FollowUpTone.valueOf(it.optString("tone")) }.getOrDefault(FollowUpTone.PROFESSIONAL), runCatching { FollowUpChannel.valueOf(it.optString("channel")) }.getOrDefault(FollowUpChannel.GENERAL), it.optString("message"), it.optBoolean("copyReady", true), it.optBoolean("shareReady", true)) },
            reminderSuggestion = json.optJSONObject("reminderSuggestion")?.let { ReminderSuggestion(it.optBoolean("shouldCreateReminder", false), it.optString("suggestedTime"), it.optString("reason")) } ?: json.let { ReminderSuggestion(false, "", "") },
            personalCoachingTip = json.optString("personalCoachingTip"), summaryForUser = json.optString("summaryForUser"), confidenceLevel = runCatching { ConfidenceLevel.valueOf(json.optString("confidenceLevel")) }.getOrDefault(ConfidenceLevel.LOW), source = runCatching { AdaptiveCoachSource.valueOf(json.optString("source")) }.getOrDefault(AdaptiveCoachSource.FALLBACK), createdAt = json.optLong("createdAt", System.currentTimeMillis()), updatedAt = json.optLong("updatedAt", System.currentTimeMillis())
        )
    }.getOrNull()
    /**
     * Length is 0 for a null array, so the lambda never runs and json!! is never reached on null.
     * getJSONObject throws on a non-object element, which turns the whole fromJson call into null.
     */
    private fun <T> arr(json: JSONArray?, mapper: (JSONObject) -> T): List<T> = List(json?.length() ?: 0) { mapper(json!!.getJSONObject(it)) }
    /**
     * Unlike toStringList, this keeps blank entries and preserves the array's size and order.
     */
    private fun strings(json: JSONArray?): List<String> = List(json?.length() ?: 0) { json!!.optString(it) }
}
