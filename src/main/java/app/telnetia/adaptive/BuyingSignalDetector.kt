/*
 * Scans a transcript for buying cues and returns one BuyingSignal per cue category. Each category
 * has a keyword list and a strength, and payment or next-step questions count as HIGH.
 */
package app.telnetia.adaptive

class BuyingSignalDetector {
    fun detect(transcript: String): List<BuyingSignal> {
        val lower = transcript.lowercase()
        val signals = buildList {
            fun add(signal: String, keywords: List<String>, strength: SignalStrength = SignalStrength.MEDIUM) {
                keywords.firstOrNull { lower.contains(it) }?.let { add(BuyingSignal(signal, it, strength)) }
            }
            add("Asked for price", listOf("price", "how much", "cost", "pricing"))
            add("Asked for timeline", listOf("when can", "timeline", "start", "delivery", "possession"))
            add("Asked for next step", listOf("next step", "what next", "proceed", "confirm"), SignalStrength.HIGH)
            add("Asked for documents", listOf("documents", "papers", "brochure", "details"))
            add("Asked for payment method", listOf("payment", "upi", "emi", "installment", "advance"), SignalStrength.HIGH)
            add("Asked for demo or meeting", listOf("demo", "meeting", "site visit", "appointment"))
            add("Requested follow-up", listOf("call me", "send details", "follow up", "message me"))
        }
        return signals.distinctBy { it.signal }
    }
}
