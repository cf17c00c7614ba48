package app.telnetia.adaptive

import android.content.Context
import java.util.Calendar

/**
 * Builds the coaching brief shown on the home/coach screens from the
 * existing stores. Everything in here is READ-ONLY against those stores.
 * It adds no state of its own and falls back to safe defaults if any
 * underlying store is empty or missing.
 */
object AdaptivePersonalizationKit {

    /** Snapshot data the home/coach screens consume. */
    data class CoachBrief(
        val greeting: String,                    // time-of-day greeting, e.g. "Good morning"
        val displayName: String,                 // trimmed display name or ""
        val profession: String,                  // user's profession
        val tone: String,                        // preferred tone, "Professional" by default
        val needsSetup: Boolean,                 // true when the profile still has the general defaults
        val headline: String,                    // main line of the brief
        val subline: String,                     // supporting line under the headline
        val nextActionTitle: String?,            // suggested next step
        val nextActionWhy: String?,              // why that step is suggested
        val confidence: String,                  // confidence label
        val streakWins: Int,                     // deals won in the last 7 days
        val streakWeekly: Int,                   // deals recorded in the last 7 days
        val totalAnalyzed: Int,                  // calls analyzed total
        val openCallId: String?,                 // most-recent call id (for "resume")
        val openTranscriptId: Long?,             // most-recent transcript id
        val insightSnippet: String?,             // pattern engine insight
        val hasActionableSignal: Boolean,        // true when there's something worth telling the user
    ) {
        companion object {
            val EMPTY = CoachBrief(
                greeting = "Welcome", displayName = "", profession = "", tone = "Professional",
                needsSetup = true,
                headline = "Tell Telnetia who you are", subline = "Adaptive coaching adjusts to your profession and tone.",
                nextActionTitle = null, nextActionWhy = null, confidence = "—", streakWins = 0,
                streakWeekly = 0, totalAnalyzed = 0, openCallId = null, openTranscriptId = null,
                insightSnippet = null, hasActionableSignal = false
            )
        }
    }

    /**
     * Build a CoachBrief from the existing stores. NEVER throws; any failure
     * yields [CoachBrief.EMPTY].
     */
    fun brief(
        context: Context,
        latestCallId: String? = null,
        latestTranscriptId: Long? = null,
        latestTranscript: String? = null,
        latestSummary: String? = null,
        displayName: String? = null,
        totalAnalyzed: Int = 0
    ): CoachBrief = runCatching {
        val ctx = context.applicationContext
        val profile = UserAdaptiveProfileStore(ctx).getProfile()
        // Both fields must match the defaults. A blank profession is not treated as general here,
        // even though it is displayed as "General Professional".
        val isGeneral = profile.profession.equals(
            "General Professional", ignoreCase = true
        ) && profile.businessType.equals(
            "General", ignoreCase = true
        )

        val greeting = greetingFor(Calendar.getInstance().get(Calendar.HOUR_OF_DAY))

        val name = displayName.orEmpty().trim()

        // If the repository throws, this becomes null and the brief falls back to the setup or
        // default branch instead of EMPTY.
        val result: AdaptiveCoachResult? = if (latestCallId != null) {
            runCatching {
                AdaptiveCoachRepository(ctx).getResult(latestCallId)
            }.getOrNull()
        } else null

        val outcomeStore = runCatching { DealOutcomeStore(ctx) }.getOrNull()
        val (weeklyTouched, weeklyWon) = outcomeStore?.let { weeklyWins(it) } ?: Pair(0, 0)

        val patternInsights = runCatching { ConversationPatternStore(ctx).insights() }.getOrNull()
        // Only the first insight is used, and only if it is 6 to 160 characters long. Otherwise no
        // snippet is shown.
        val insight = patternInsights?.firstOrNull()?.takeIf { it.length in 6..160 }

        val profileSummary = profile.profession.takeIf { it.isNotBlank() } ?: "General Professional"

        val headline: String
        val subline: String
        val nextTitle: String?
        val nextWhy: String?
        val confidence: String
        val hasSignal: Boolean

        if (result != null) {
            // First suggested next step, if any
            val nextAction = result.nextBestActions.firstOrNull()
            headline = professionAwareHeadline(profileSummary, result)
            subline = result.summaryForUser.orEmpty().ifBlank { "Open the AI Deal Coach to see what's next." }
            nextTitle = nextAction?.title?.takeIf { it.isNotBlank() }
            nextWhy = nextAction?.reason?.takeIf { it.isNotBlank() }
            confidence = when (result.confidenceLevel) {
                ConfidenceLevel.HIGH -> "High confidence"
                ConfidenceLevel.MEDIUM -> "Building confidence"
                ConfidenceLevel.LOW -> "Still learning"
            }
            // The brief only carries a signal when the coach result suggests at least one next
            // step.
            hasSignal = nextAction != null
        } else if (isGeneral) {
            // Profile still has the defaults: push the user to set it up
            headline = "Tell Telnetia who you are"
            subline = "Coaching, follow-ups and tone adapt to your profession."
            nextTitle = "Set up your adaptive profile"
            nextWhy = "Takes ~30 seconds — runs fully on-device."
            confidence = "—"
            hasSignal = true
        } else {
            headline = "$profileSummary mode is on"
            subline = "Process any call and Telnetia will start coaching the way you work."
            nextTitle = "Refresh your audio library"
            nextWhy = "Pick a call — Telnetia learns from each one."
            confidence = "Calibrating"
            hasSignal = false
        }

        CoachBrief(
            greeting = greeting,
            displayName = name,
            profession = profileSummary,
            tone = profile.preferredTone.takeIf { it.isNotBlank() } ?: "Professional",
            needsSetup = isGeneral,
            headline = headline,
            subline = subline,
            nextActionTitle = nextTitle,
            nextActionWhy = nextWhy,
            confidence = confidence,
            streakWins = weeklyWon,
            streakWeekly = weeklyTouched,
            totalAnalyzed = totalAnalyzed,
            openCallId = latestCallId,
            openTranscriptId = latestTranscriptId,
            insightSnippet = insight,
            hasActionableSignal = hasSignal
        )
    }.getOrElse {
        // Any throw here also drops the caller's latestCallId and totalAnalyzed, because EMPTY
        // carries none of them.
        CoachBrief.EMPTY
    }

    private fun professionAwareHeadline(profession: String, r: AdaptiveCoachResult): String {
        // Clamped so the headline stays within 0–100%, e.g. 120 shows as 100% and -5 as 0. A value
        // of 0 falls through to the profession line.
        val probability = r.closingProbability.coerceIn(0, 100)
        return when {
            // Stage checks come before probability, so a closed or non-deal call never gets a
            // percentage headline, whatever its probability.
            r.dealStage == DealStage.NOT_A_DEAL ->
                "Not a deal — captured for context"
            r.dealStage == DealStage.CLOSED_WON -> "🎉 You closed it"
            r.dealStage == DealStage.CLOSED_LOST ->
                "Captured: lost deal, learnings ready"
            probability >= 75 -> "Hot lead — close window is open ($probability%)"
            probability >= 50 -> "Warm — keep momentum ($probability%)"
            probability in 1..49 -> "Needs nurture ($probability%)"
            else -> "$profession · ready for next call"
        }
    }

    /**
     * Hours 22 to 4 fall to "Working late".
     */
    private fun greetingFor(hour: Int): String = when (hour) {
        in 5..11 -> "Good morning"
        in 12..16 -> "Good afternoon"
        in 17..21 -> "Good evening"
        else -> "Working late"
    }

    private fun weeklyWins(store: DealOutcomeStore): Pair<Int, Int> {
        // Reads the store's `all()` list and each record's recordedAt/status
        // reflectively; returns (records in the last 7 days, of which won).
        return runCatching {
            // Looks up `all` by name and arity through reflection. If the method is missing or
            // does not return a List, the result is (0, 0) and nothing throws.
            val all = store.javaClass.methods.firstOrNull { it.name == "all" && it.parameterCount == 0 }
                ?.invoke(store) as? List<*> ?: return Pair(0, 0)
            // Seven days in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000. A record stamped
            // exactly at the cutoff still counts.
            val cutoff = System.currentTimeMillis() - 7L * 24 * 60 * 60 * 1000L
            // `getRecordedAt` is the getter of a property named recordedAt. A record without it,
            // or whose value is not a Long, is left out of both counts.
            val recent = all.filterNotNull().filter { o ->
                val at = o.javaClass.methods.firstOrNull { it.name == "getRecordedAt" }
                    ?.invoke(o) as? Long
                at != null && at >= cutoff
            }
            val touched = recent.size
            // Status is compared by its string form, so either an enum named WON or the text "won"
            // in any case counts. A missing status becomes "" and is never a win.
            val won = recent.count { o ->
                val s = (o.javaClass.methods.firstOrNull { it.name == "getStatus" })
                    ?.invoke(o)?.toString() ?: ""
                s.equals("WON", ignoreCase = true)
            }
            Pair(touched, won)
        }.getOrElse { Pair(0, 0) }
    }
}
