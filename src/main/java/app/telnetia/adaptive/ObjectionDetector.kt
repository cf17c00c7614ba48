/*
 * Finds customer objections by searching a transcript for fixed lowercase phrases. `detect`
 * lowercases the text once. A local helper then tests each category's phrase list and appends a
 * hit to a shared list. Categories are checked in a fixed order, and that order carries into the
 * result. As a result, it decides which objection `NextBestActionGenerator` acts on first. An
 * empty transcript, or one with no listed phrase, yields an empty list.
 */
package app.telnetia.adaptive

/**
 * Detects customer objections -- specific reasons they are hesitant to
 * move forward -- from the transcript by keyword matching, and pairs each
 * one with a recommended response. At most one objection per category.
 */
class ObjectionDetector {

    fun detect(transcript: String): List<Objection> {
        val t = transcript.lowercase()
        val out = mutableListOf<Objection>()

        fun addIf(category: ObjectionCategory, keywords: List<String>, recommendedResponse: String) {
            // The evidence stored is the first phrase in list order that occurs, not the
            // transcript's own words. "too much, any discount?" records "too much". Matching is
            // plain substring containment, so "budget" also hits "budgeted".
            val hit = keywords.firstOrNull { it in t }
            if (hit != null) {
                out.add(Objection(category, hit, recommendedResponse))
            }
        }

        // Phrases such as "budget" are reported under PRICE here, not under BUDGET.
        addIf(
            ObjectionCategory.PRICE,
            listOf("expensive", "costly", "high price", "too much", "discount", "budget", "cheaper"),
            "Acknowledge the price concern, then map value to need, timeline, and risk avoided."
        )

        addIf(
            ObjectionCategory.TRUST,
            listOf("trust", "guarantee", "proof", "reviews", "genuine", "safe or not"),
            "Share proof, testimonials, clear process, and risk-free next step."
        )

        addIf(
            ObjectionCategory.TIMING,
            listOf("later", "not now", "next month", "tomorrow", "busy", "need time"),
            "Offer a specific follow-up slot and confirm what information they need before deciding."
        )

        addIf(
            ObjectionCategory.APPROVAL_REQUIRED,
            listOf("ask my manager", "ask family", "ask boss", "approval", "discuss internally"),
            "Ask who must approve and send a decision-ready summary for that person."
        )

        addIf(
            ObjectionCategory.COMPETITOR,
            listOf("other company", "competitor", "better offer", "another option", "comparing"),
            "Ask what they liked in the other offer, then compare value without attacking competitor."
        )

        // Both the curly and the straight apostrophe forms are listed because containment compares
        // exact characters.
        addIf(
            ObjectionCategory.CONFUSION,
            listOf("confused", "not clear", "don’t understand", "don't understand", "explain again"),
            "Simplify the explanation and confirm understanding before pitching further."
        )

        addIf(
            ObjectionCategory.NOT_INTERESTED,
            listOf("not interested", "no need", "don't want", "do not want"),
            "Respect the response, ask one qualifying reason, and mark as low-priority if no need exists."
        )

        return out.distinctBy { it.category }
    }
}
