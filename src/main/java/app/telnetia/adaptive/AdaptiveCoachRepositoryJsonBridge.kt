/*
 * Turns one parsed JSON object from the model into a full result for an audio id. It starts from
 * the offline fallback's analysis of an empty conversation with a default profile. Only top-level
 * scalar fields are then overridden from the object; lists and the reminder stay as the fallback
 * produced them.
 */
package app.telnetia.adaptive

import org.json.JSONObject

/**
 * Scores are clamped to 0..100, so 140 becomes 100 and -5 becomes 0. Enum fields go through
 * enumValueOfSafe. The source is always set to AI and updatedAt to now.
 */
internal class AdaptiveCoachRepositoryJsonBridge {
    // Missing or invalid fields fall back to the offline analysis of an empty conversation.
    fun fromJsonObject(audioId: String, o: JSONObject): AdaptiveCoachResult =
        AdaptiveCoachFallback().analyze(audioId, "", "", UserAdaptiveProfile()).let { fallback ->
            fallback.copy(
                audioId = audioId,
                callType = enumValueOfSafe(o.optString("callType"), fallback.callType),
                professionContext = o.optString("professionContext", fallback.professionContext),
                conversationPurpose = o.optString("conversationPurpose", fallback.conversationPurpose),
                customerIntent = enumValueOfSafe(o.optString("customerIntent"), fallback.customerIntent),
                customerIntentScore = o.optInt("customerIntentScore", fallback.customerIntentScore).coerceIn(0, 100),
                dealStage = enumValueOfSafe(o.optString("dealStage"), fallback.dealStage),
                closingProbability = o.optInt("closingProbability", fallback.closingProbability).coerceIn(0, 100),
                personalCoachingTip = o.optString("personalCoachingTip", fallback.personalCoachingTip),
                summaryForUser = o.optString("summaryForUser", fallback.summaryForUser),
                confidenceLevel = enumValueOfSafe(o.optString("confidenceLevel"), fallback.confidenceLevel),
                source = AdaptiveCoachSource.AI,
                updatedAt = System.currentTimeMillis(),
            )
        }
}
