package app.telnetia.home

/**
 * HomePredictiveCard — a single primary card on the home screen.
 */
data class HomePredictiveCard(
    val id: String,
    val kind: Kind,
    val title: String,
    val subtitle: String,
    /** Brand accent for this card. Hex like "#3B82F6". */
    val accent: String,
    /** CTA label. Null if card is information-only. */
    val cta: String?,
    val ctaTarget: String?,
    val ladder: Ladder
) {
    enum class Kind {
        WELCOME,
        NEXT_BRIEF,
        LAST_GAP,
        FOLLOWUP_DUE,
        PATTERN_ALERT,
        STREAK,
        FESTIVAL,
        TIME_GREETING,
        EMPTY
    }

    /**
     * The view maps each Ladder value to a label tinted with the accent. NEUTRAL hides the label.
     */
    enum class Ladder {
        EMOTION, TIME, MONEY, NEUTRAL
    }
}
