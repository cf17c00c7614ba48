/*
 * Maps a transcript and an optional summary to one CallType by substring keyword checks, tested in
 * a fixed priority order. The order decides any overlap, so moving a branch changes results for
 * any text that hits two categories.
 */
package app.telnetia.adaptive

/**
 * Keyword-based call classification; the first matching category wins.
 */
class CallTypeClassifier {
    fun classify(transcript: String, summary: String = ""): CallType {
        // Summary text is appended after a space, so keywords in either input count. When both are
        // empty the combined text is just " ", which is blank and gives UNKNOWN.
        val text = (transcript + " " + summary).lowercase()
        if (text.isBlank()) return CallType.UNKNOWN

        fun has(vararg keywords: String) = keywords.any { text.contains(it) }

        return when {
            // Recruitment is tested first, so any mention of "interview" or "salary" wins over
            // every other category.
            has("salary", "ctc", "resume", "notice period", "interview", "candidate", "recruit") ->
                CallType.RECRUITMENT
            // A plain "issue" means complaint only when "technical issue" appears nowhere in the
            // text. In that case the text can fall through to CUSTOMER_SUPPORT. "Refund of my UPI
            // payment" is a COMPLAINT, because this branch comes before PAYMENT.
            has("complaint", "not working", "problem", "escalate", "refund", "angry", "bad service") ||
                (has("issue") && !has("technical issue")) ->
                CallType.COMPLAINT
            has("support", "ticket", "resolved", "resolution", "help me", "technical issue") ->
                CallType.CUSTOMER_SUPPORT
            has("payment", "paid", "upi", "invoice", "advance", "pending amount", "due amount") ->
                CallType.PAYMENT
            has("meeting", "appointment", "schedule", "slot", "visit", "demo") ->
                CallType.APPOINTMENT
            // "po " keeps its trailing space, so it needs a following space to match.
            has("vendor", "supplier", "purchase order", "po ", "quotation") ->
                CallType.VENDOR
            has("team", "standup", "sprint", "internal", "manager", "status update") ->
                CallType.INTERNAL_TEAM
            has("campaign", "marketing", "lead source", "ad budget", "promotion") ->
                CallType.MARKETING
            has("discount", "negotiat", "competitor", "best price", "final price") ->
                CallType.NEGOTIATION
            has("follow up", "following up", "as discussed", "last call", "previous conversation") ->
                CallType.FOLLOW_UP
            has(
                "price", "pricing", "proposal", "deal", "customer", "client", "buy", "purchase",
                "interested", "budget", "close"
            ) -> CallType.SALES
            has("mom", "dad", "family", "friend", "birthday", "home", "personal") &&
                !has("price", "customer", "client", "proposal") -> CallType.PERSONAL
            // This is reached only when no keyword matched. The length limit counts the combined
            // text, including the joining space.
            text.length < 50 -> CallType.RANDOM_AUDIO
            else -> CallType.UNKNOWN
        }
    }

}
