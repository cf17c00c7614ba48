/*
 * Scores a call transcript and an optional summary with fixed keyword lists and regular
 * expressions, then packs the results into one summary object. Keyword rules run over a single
 * lowercased copy of the joined text, while the entity, decision and follow-up regexes run on the
 * original-case text. The call type is chosen first and decides the business flag. That flag then
 * controls whether sales signals, lead temperature and the missing-price note apply. Counts of
 * interest, confusion and urgency phrases are reused by the level, sentiment, score and priority
 * steps, so they must be computed before those steps.
 */
package app.telnetia.ui.insights

import java.util.Locale

/**
 * On-device heuristic analyser producing a [DetailedAiSummary].
 *
 * Every field is derived from simple, inspectable rule-based signals
 * (keywords, patterns, lengths) over the transcript and summary.
 */
object InsightHeuristics {

    fun analyze(
        transcript: String,
        summary: String?,
        durationSeconds: Int,
        language: String,
    ): DetailedAiSummary {
        // Joining the two texts lets keywords in either one count. A null summary adds only the
        // newline, and trim removes it when it ends the text.
        val combined = (transcript + "\n" + summary.orEmpty()).trim()
        // Locale.ROOT keeps lowercasing the same on every device locale, so keyword matches don't
        // change with language settings.
        val text = combined.lowercase(Locale.ROOT)
        // Text under 40 characters forces most outputs to Unknown, None, Neutral, 0 or Low.
        val isShort = combined.length < 40

        // --- Call type classification (keyword + length signals) ----------
        val scores = mutableMapOf(
            "business" to 0, "sales" to 0, "support" to 0, "personal" to 0, "meeting" to 0,
        )
        // Each distinct keyword found adds its weight once, however often it occurs. Because
        // contains is a substring test, a keyword also counts inside longer words. For example,
        // text containing "invoice" and "budget" gives business 4.
        fun bump(bucket: String, words: List<String>, weight: Int) {
            for (w in words) if (text.contains(w)) scores[bucket] = (scores[bucket] ?: 0) + weight
        }
        bump("business", listOf("contract", "proposal", "invoice", "pricing", "budget", "quote", "order", "procurement", "vendor", "client", "stakeholder"), 2)
        bump("sales", listOf("buy", "purchase", "discount", "demo", "trial", "offer", "deal", "close", "negotiation", "prospect"), 2)
        bump("support", listOf("issue", "bug", "not working", "error", "problem", "ticket", "help me", "reset", "fix", "crash", "support team"), 2)
        bump("personal", listOf("family", "mom", "dad", "friend", "weekend", "birthday", "party", "love you", "miss you", "wife", "husband"), 2)
        bump("meeting", listOf("agenda", "minutes", "action item", "standup", "retrospective", "kickoff", "sync up", "next meeting", "follow up call"), 2)

        // greetings / test phrases in short transcripts lean personal
        if (Regex("\\b(hello|hi|testing|test|123)\\b").containsMatchIn(text) && combined.length < 200) {
            // This adds only 1 to personal, so any single weight-2 keyword in another bucket still
            // outranks it. It also only applies below 200 characters.
            scores["personal"] = (scores["personal"] ?: 0) + 1
        }

        // mutableMapOf keeps insertion order and maxByOrNull returns the first maximum. Ties
        // therefore resolve in the order business, sales, support, personal, meeting.
        val top = scores.maxByOrNull { it.value }
        val callType = when {
            isShort -> "unknown"
            // Long text with no keyword hit still ends up unknown.
            top == null || top.value == 0 -> "unknown"
            else -> top.key
        }
        // Only unknown and personal leave isBusiness false.
        val isBusiness = callType in setOf("business", "sales", "support", "meeting")

        // --- Intent level ----------------------------------------------------
        var intent = "Low"
        // Intent reuses the winning bucket score. Two weight-2 keywords (4) give Medium, three (6)
        // give High, and short text stays Low.
        if (!isShort) {
            intent = when {
                (top?.value ?: 0) >= 6 -> "High"
                (top?.value ?: 0) >= 3 -> "Medium"
                else -> "Low"
            }
        }

        // --- Sales signals (only for business topics) -----------------------
        val saleSignalRules = listOf(
            "Interested" to listOf("interested", "sounds good", "tell me more", "keen", "love this", "sign up", "get started"),
            "Confused" to listOf("not sure", "confused", "unclear", "don't understand", "explain again", "what do you mean"),
            "Not interested" to listOf("not interested", "no thanks", "not a fit", "won't work for us", "pass on this"),
            "Needs follow-up" to listOf("follow up", "get back to you", "circle back", "reach out next week", "call me later"),
            "Price sensitive" to listOf("too expensive", "cost is high", "budget", "cheaper", "discount", "reduce price", "afford"),
            "Asked for demo" to listOf("demo", "walk me through", "show me", "trial", "poc", "sandbox"),
            "Comparing competitors" to listOf("competitor", "vs ", "versus", "alternative", "other vendor", "quoted us", "what about"),
            "Decision pending" to listOf("need approval", "talk to my team", "discuss internally", "get back", "decide later"),
            "Ready to buy" to listOf("ready to buy", "let's proceed", "send the contract", "sign today", "purchase order", "go ahead"),
        )
        // Interested uses containsAffirmed, so "not interested" does not also add Interested.
        // Every other label uses plain substrings. One text can carry several labels, kept in rule
        // order.
        val signals = if (isBusiness) {
            saleSignalRules.mapNotNull { (label, kws) -> if (kws.any { if (label == "Interested") containsAffirmed(text, it) else text.contains(it) }) label else null }
        } else emptyList()

        // --- Interest / confusion / urgency (keyword count scale) -----------
        val interestHits = listOf("interested", "love this", "sounds good", "keen", "amazing", "perfect", "let's do it", "ready to buy").count { containsAffirmed(text, it) }
        // Unlike the interest count, these phrases are matched without the negation check.
        val confusionHits = listOf("confused", "not sure", "unclear", "don't understand", "what do you mean", "explain again", "wait what").count { text.contains(it) }
        val urgencyHits = listOf("urgent", "asap", "today", "right now", "immediately", "this week", "by friday", "deadline").count { text.contains(it) }

        // In short text, interest and urgency read Unknown, while confusion reads None.
        val interestLevel = scaleLevelOpt(interestHits, isShort)
        val confusionLevel = if (isShort) "None" else scaleLevel(confusionHits)
        val urgencyLevel = scaleLevelOpt(urgencyHits, isShort)

        // --- Sentiment -------------------------------------------------------
        val negWords = listOf("frustrat", "angry", "annoyed", "upset", "disappointed", "not happy", "unhappy")
        val posWords = listOf("happy", "great", "awesome", "love", "perfect", "excited", "wonderful", "thanks so much")
        val doubtWords = listOf("not sure", "doubtful", "worried", "concerned", "hesitant", "maybe", "i guess")
        val curiousWords = listOf("curious", "how does", "what if", "tell me about", "interesting", "wondering")
        // Branches are tried in order. Two negative words give Frustrated even when three urgency
        // words are also present.
        val sentiment = when {
            isShort -> "Neutral"
            negWords.count { text.contains(it) } >= 2 -> "Frustrated"
            urgencyHits >= 2 -> "Urgent"
            doubtWords.count { text.contains(it) } >= 2 -> "Doubtful"
            // Curious needs two curiosity phrases and no affirmed positive word.
            curiousWords.count { text.contains(it) } >= 2 && posWords.count { containsAffirmed(text, it) } == 0 -> "Curious"
            // "unhappy" and "not happy" do not count as positive, because the lookbehind blocks
            // "happy". Both still count toward negWords.
            posWords.count { containsAffirmed(text, it) } >= 2 && negWords.count { text.contains(it) } == 0 -> "Positive"
            // A single negative word is enough here, as long as there is no affirmed positive
            // word.
            negWords.count { text.contains(it) } >= 1 && posWords.count { containsAffirmed(text, it) } == 0 -> "Negative"
            else -> "Neutral"
        }

        // --- Decisions (pattern matching on phrases) -------------------------
        val decisionRegex = Regex("(?i)\\b(we (?:will|'ll|have) (?:decided|agreed|chosen)|decided to|agreed to|signed off on|approved)\\b[^.?!]*")
        // Each entry runs from the trigger phrase to the next sentence end. It is clipped to 160
        // characters, with at most 5 kept and original casing preserved.
        val decisions = decisionRegex.findAll(combined).map { DecisionEntry(it.value.trim().take(160)) }.toList().take(5)

        // --- Concerns --------------------------------------------------------
        val concernRules = listOf(
            "Pricing concern" to listOf("too expensive", "budget", "cost is high", "cheaper", "discount", "price is"),
            "Feature confusion" to listOf("don't understand the feature", "how does this work", "not clear what it does"),
            "Timeline concern" to listOf("too long", "tight deadline", "need it sooner", "can you deliver by", "when can you"),
            "Trust concern" to listOf("references", "case study", "who else uses", "new company", "security", "compliance"),
            "Competitor comparison" to listOf("competitor", "versus", "other vendor", "cheaper option", "alternative tool"),
            "Needs approval" to listOf("need approval", "check with my boss", "talk to my team", "get sign-off", "procurement"),
        )
        // Each concern label appears at most once, in rule order, however many of its keywords
        // match.
        val concerns = concernRules.mapNotNull { (label, kws) -> if (kws.any { text.contains(it) }) label else null }

        // --- Follow-ups ------------------------------------------------------
        val followUpRegex = Regex("(?i)\\b(i (?:will|'ll)|we (?:will|'ll)|please|let's|need to|should)\\s+([a-z][^.?!]{4,100})")
        // The action must start with a letter and run 5 to 101 characters before a sentence end.
        // distinct drops exact repeats before the cap of 6, so duplicates don't use up slots.
        val rawFollowUps = followUpRegex.findAll(combined).map { it.value.trim().take(140) }.toList().distinct().take(6)
        val followUps = rawFollowUps.map { fu ->
            val pri = when {
                // High needs both an urgent word inside this action and at least two urgency
                // phrases anywhere in the text. "month" also matches inside longer words such as
                // "months".
                urgencyHits >= 2 && Regex("(?i)today|urgent|asap|\\bnow\\b|immediately").containsMatchIn(fu) -> "High"
                Regex("(?i)next week|month|later|eventually").containsMatchIn(fu) -> "Low"
                else -> "Medium"
            }
            // due is the first deadline phrase found in this action, or null if there is none.
            FollowUpItem(action = fu, due = Regex("(?i)\\b(today|tomorrow|next week|this week|by friday|by monday|by tuesday|by wednesday|by thursday|by saturday|by sunday|next month|end of month|next quarter)\\b").find(fu)?.value, priority = pri)
        }

        // --- Lead / confusion scores --------------------------------------------
        val leadScore = if (isShort) 0 else ((interestHits * 22) + (if ("Ready to buy" in signals) 30 else 0) + (if ("Interested" in signals) 18 else 0)).coerceIn(0, 100)
        // Four or more distinct confusion phrases reach 100.
        val confusionScore = if (isShort) 0 else (confusionHits * 25).coerceIn(0, 100)
        val followUpPriority = when {
            urgencyHits >= 2 || followUps.any { it.priority == "High" } -> "High"
            // Low only when no follow-up sentence was found and the Needs follow-up signal is
            // absent.
            followUps.isEmpty() && "Needs follow-up" !in signals -> "Low"
            else -> "Medium"
        }
        // Ready to buy forces High at any score. A business call scoring 0 stays Unknown.
        val leadTemp = if (!isBusiness) "Unknown" else when { leadScore >= 70 || "Ready to buy" in signals -> "High" ; leadScore >= 40 -> "Medium" ; leadScore > 0 -> "Low" ; else -> "Unknown" }

        // --- Key entities (regex over transcript) ------------------------------
        val emails = Regex("[\\w._%+-]+@[\\w.-]+\\.[A-Za-z]{2,}").findAll(combined).map { it.value }.toList().distinct()
        // A phone is at least 9 characters of digits, spaces or hyphens, starting and ending with
        // a digit, with an optional leading plus.
        val phones = Regex("(?:\\+?\\d[\\d \\-]{7,}\\d)").findAll(combined).map { it.value.trim() }.toList().distinct()
        // An amount needs either a currency symbol before the number or a currency or size word
        // after it, such as "5,000 rupees".
        val moneyPattern = Regex("(?i)(?:[\$₹€£]\\s?\\d[\\d,]*(?:\\.\\d{1,2})?|\\b\\d[\\d,]*\\s?(?:rupees|usd|inr|eur|gbp|dollars?|lakh|crore|thousand|million)\\b)")
        val money = moneyPattern.findAll(combined).map { it.value.trim() }.toList().distinct().take(6)
        // An optional day number after the name is kept in the match, as in "march 3rd".
        val datePattern = Regex("(?i)\\b(?:mon|tue|wed|thu|fri|sat|sun|monday|tuesday|wednesday|thursday|friday|saturday|sunday|jan|feb|mar|apr|may|jun|jul|aug|sep|oct|nov|dec|january|february|march|april|june|july|august|september|october|november|december|today|tomorrow|next week|this week|next month|end of month)\\b(?:\\s+\\d{1,2}(?:st|nd|rd|th)?)?")
        val dates = datePattern.findAll(combined).map { it.value.trim() }.toList().distinct().take(6)

        // names and company are always empty here. Only the first phone and first email found are
        // kept.
        val entities = EntityBundle(names = emptyList(), company = null, phone = phones.firstOrNull(), email = emails.firstOrNull(), money = money, dates = dates)

        // --- Confidence ----------------------------------------------------------
        var confidence = "High"
        when {
            isShort -> confidence = "Low"
            // Text over 600 characters with High intent keeps the initial High, because this empty
            // branch leaves it unchanged.
            combined.length > 600 && intent == "High" -> {}
            // Otherwise, anything over 200 characters is Medium and the rest Low, even with High
            // intent.
            combined.length > 200 -> confidence = "Medium"
            else -> confidence = "Low"
        }

        val missing = mutableListOf<String>()
        // Either an email or a phone is enough to suppress this note.
        if (entities.email == null && entities.phone == null) missing.add("Contact info not detected")
        if (entities.money.isEmpty() && isBusiness) missing.add("Price / amount not detected")
        // A deadline is only missing when there are follow-ups that could have needed one.
        if (entities.dates.isEmpty() && followUps.isNotEmpty()) missing.add("Specific deadline dates not detected")
        if (decisions.isEmpty()) missing.add("No explicit decision detected")

        // The warning text depends only on the confidence level.
        val warning = when {
            confidence == "Low" -> "Low confidence — short transcript or ambiguous language. Treat insights as a draft."
            confidence == "Medium" -> "Medium confidence — some signals are inferred. Verify before acting."
            else -> "High confidence — strong signals present, but human review still recommended."
        }

        // typeConfidence receives the intent level, and conversionProbability receives the lead
        // temperature.
        return DetailedAiSummary(
            conversationType = callType,
            typeConfidence = intent,
            isBusiness = isBusiness,
            businessSignals = signals,
            interestLevel = interestLevel,
            confusionLevel = confusionLevel,
            urgencyLevel = urgencyLevel,
            mood = sentiment,
            decisions = decisions,
            objections = concerns,
            followUps = followUps,
            interestScore = leadScore,
            confusionScore = confusionScore,
            followUpPriority = followUpPriority,
            conversionProbability = leadTemp,
            entities = entities,
            aiConfidence = confidence,
            missingInfo = missing,
            riskNote = warning,
        )
    }

    /**
     * Maps 0, 1, 2 and 3-or-more hits to None, Low, Medium and High.
     */
    private fun scaleLevel(hits: Int) = when { hits >= 3 -> "High" ; hits == 2 -> "Medium" ; hits == 1 -> "Low" ; else -> "None" }

    /**
     * The lookbehind rejects an occurrence directly preceded by "not " or "un". Any other
     * unblocked occurrence still matches. Escaping makes apostrophes and other characters in the
     * phrase match literally.
     */
    private fun containsAffirmed(text: String, phrase: String) =
        Regex("(?<!not |un)" + Regex.escape(phrase)).containsMatchIn(text)

    /**
     * Uses the same scale as scaleLevel, but short text or zero hits give Unknown instead of None.
     */
    private fun scaleLevelOpt(hits: Int, tooShort: Boolean) = when { tooShort -> "Unknown" ; hits >= 3 -> "High" ; hits == 2 -> "Medium" ; hits == 1 -> "Low" ; else -> "Unknown" }
}
