/*
 * Holds one call's AI summary with its classification labels, and derives those labels from text
 * by lowercase keyword matching. Each classifier lowercases its input (transcript plus summary, or
 * transcript alone for sentiment) and returns the label of the first term list with a hit, falling
 * back to a catch-all. Terms match as plain substrings, so they also hit inside longer words, and
 * branch order decides ties.
 */
package app.telnetia.ai

data class AiSummaryContent(
    val title: String,
    val shortSummary: String,
    val detailedSummary: String,
    val keyPoints: List<String>,
    val actionItems: List<String>,
    val nextRecommendedAction: String?,
    val category: Category,
    val businessSignal: BusinessSignal,
    val sentiment: Sentiment,
    val urgency: Urgency,
    val durationSeconds: Int,
    val creditsCharged: Int,
    val transcriptId: Long?,
) {
    enum class Category { BUSINESS, PERSONAL, MEETING, SALES, SUPPORT, REMINDER, UNKNOWN }

    enum class BusinessSignal {
        INTERESTED,
        CONFUSED,
        OBJECTION,
        READY_TO_BUY,
        FOLLOW_UP_NEEDED,
        NEGATIVE,
        NEUTRAL,
    }

    enum class Sentiment { POSITIVE, NEGATIVE, NEUTRAL, MIXED }

    enum class Urgency { HIGH, MEDIUM, LOW, NONE }

    companion object {
        fun classifyCategory(transcript: String, summary: String): Category {
            val t = "$transcript $summary".lowercase()
            return when {
                // Order sets priority: text with both "invoice" and "agenda" is BUSINESS, never
                // MEETING.
                t.hasAny(listOf("payment", "invoice", "purchase order", "po number")) -> Category.BUSINESS
                t.hasAny(listOf("agenda", "minutes", "action items", "standup")) -> Category.MEETING
                t.hasAny(listOf("demo", "quote", "discount", "close the deal", "pricing")) -> Category.SALES
                t.hasAny(listOf("ticket", "complaint", "issue", "bug", "broken")) -> Category.SUPPORT
                t.hasAny(listOf("reminder", "follow up", "follow-up")) -> Category.REMINDER
                t.hasAny(listOf("birthday", "family", "weekend")) -> Category.PERSONAL
                // Unmatched text ends in UNKNOWN whether or not it is blank.
                t.isNotBlank() -> Category.UNKNOWN
                else -> Category.UNKNOWN
            }
        }

        fun classifyBusinessSignal(transcript: String, summary: String): BusinessSignal {
            val t = "$transcript $summary".lowercase()
            return when {
                // Checked first, so "ready to sign" beats "no thanks" in the same text.
                t.hasAny(listOf("send the contract", "ready to sign", "let's go ahead", "we'll buy")) -> BusinessSignal.READY_TO_BUY
                // Checked before INTERESTED, since "not interested" also contains "interested"
                t.hasAny(listOf("too expensive", "not interested", "we'll pass", "no thanks")) -> BusinessSignal.NEGATIVE
                t.hasAny(listOf("interested", "tell me more", "send details", "demo")) -> BusinessSignal.INTERESTED
                t.hasAny(listOf("confused", "not clear", "don't understand", "what do you mean")) -> BusinessSignal.CONFUSED
                // Substring matching means "but" also hits words such as "about" or "button".
                t.hasAny(listOf("but", "however", "concern", "worried", "but i", "but we")) -> BusinessSignal.OBJECTION
                t.hasAny(listOf("follow up", "next week", "call back", "circle back")) -> BusinessSignal.FOLLOW_UP_NEEDED
                else -> BusinessSignal.NEUTRAL
            }
        }

        fun classifySentiment(transcript: String): Sentiment {
            val t = transcript.lowercase()
            // Counts every occurrence, not distinct words: "good, good, great, thanks" gives pos
            // 4.
            val pos = t.countAny(listOf("great", "good", "love", "perfect", "excellent", "thanks", "happy"))
            val neg = t.countAny(listOf("bad", "wrong", "broken", "hate", "angry", "frustrated", "problem"))
            return when {
                // A margin of more than two is needed: pos 4, neg 1 is POSITIVE, while pos 3, neg
                // 1 is MIXED and pos 2, neg 0 is NEUTRAL.
                pos > neg + 2 -> Sentiment.POSITIVE
                neg > pos + 2 -> Sentiment.NEGATIVE
                pos > 0 && neg > 0 -> Sentiment.MIXED
                else -> Sentiment.NEUTRAL
            }
        }

        fun classifyUrgency(transcript: String, summary: String): Urgency {
            val t = "$transcript $summary".lowercase()
            return when {
                // "today" alone makes HIGH, and any HIGH term outranks "soon" or "no rush" in the
                // same text.
                t.hasAny(listOf("urgent", "asap", "right now", "immediately", "today")) -> Urgency.HIGH
                t.hasAny(listOf("this week", "by friday", "soon")) -> Urgency.MEDIUM
                t.hasAny(listOf("whenever", "no rush", "no hurry")) -> Urgency.LOW
                else -> Urgency.NONE
            }
        }

        /**
         * Case-sensitive contains, so callers lowercase the text before calling.
         */
        private fun String.hasAny(terms: List<String>) = terms.any { this.contains(it) }

        // Total number of occurrences of all terms in the text
        private fun String.countAny(terms: List<String>) = terms.sumOf { split(it).size - 1 }
    }
}
