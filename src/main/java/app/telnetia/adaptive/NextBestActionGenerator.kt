/*
 * Turns one call's analysis into a short, ordered list of follow-up actions. `generate` first
 * screens out calls that are not deals and returns a fixed pair of reminder actions for them.
 * Otherwise it builds one action from the user's profession. It adds optional actions for the
 * first objection, for any buying signals and for any risks, then puts them in a fixed order and
 * drops repeated titles. The generator keeps no state, so each result depends only on the
 * arguments passed in.
 */
package app.telnetia.adaptive

/**
 * A deterministic, rule-based generator. Every action it emits is traceable
 * back to a concrete input: a detected objection, buying signal or risk,
 * a profession rule, or the user's own reminder preference.
 *
 * It is pure input -> output.
 */
class NextBestActionGenerator {

    /**
     * The result is never empty: the non-deal path returns two actions, and the deal path always
     * includes the profession action. Empty objection, signal or risk lists just leave their
     * actions out.
     */
    fun generate(
        profile: UserAdaptiveProfile,
        callType: CallType,
        stage: DealStage,
        objections: List<Objection>,
        buyingSignals: List<BuyingSignal>,
        risks: List<RiskSignal>
    ): List<NextBestAction> {
        // Personal / internal calls don't get deal-pipeline actions at all.
        if (callType == CallType.PERSONAL ||
            callType == CallType.INTERNAL_TEAM ||
            callType == CallType.RANDOM_AUDIO ||
            callType == CallType.UNKNOWN ||
            stage == DealStage.NOT_A_DEAL) {
            // In this path the objections, buying signals and risks are ignored entirely; only
            // `profile.reminderPreference` varies, and it becomes the reminder's due-time text.
            return listOf(
                NextBestAction(
                    "Save action items",
                    "Capture personal or internal commitments from this conversation.",
                    Priority.MEDIUM,
                    "Today",
                    "This does not look like a deal call.",
                    ActionType.PERSONAL_REMINDER
                ),
                NextBestAction(
                    "Create reminder",
                    "Set a reminder for any follow-up promised in the call.",
                    Priority.LOW,
                    profile.reminderPreference,
                    "Personal productivity guidance only.",
                    ActionType.CREATE_REMINDER
                )
            )
        }

        // Lowercasing plus substring checks below make the match case-insensitive and partial, so
        // "Home Loan Advisor" becomes "home loan advisor" and matches "loan".
        val p = profile.profession.lowercase()
        // Only the first objection becomes an action. `ObjectionDetector` emits categories in a
        // fixed order, so a transcript with both price and timing phrases yields only the price
        // action.
        val objection = objections.firstOrNull()
        val buyingSignal = buyingSignals.isNotEmpty()
        val risk = risks.isNotEmpty()

        // Branches are tested top to bottom and the first match wins, so "insurance banking" gets
        // the insurance action, not the finance one. Any profession text without a listed word,
        // including an empty string, falls to the generic message action.
        val professionAction = when {
            "real estate" in p ->
                NextBestAction(
                    "Schedule site visit",
                    "Send brochure, price sheet, EMI details, possession date, and propose a site visit.",
                    Priority.HIGH,
                    "Within 24 hours",
                    "Real estate buyers convert faster after a concrete visit slot.",
                    ActionType.SCHEDULE_MEETING
                )

            "insurance" in p ->
                NextBestAction(
                    "Send benefit comparison",
                    "Share premium, coverage, claim process, and document checklist.",
                    Priority.HIGH,
                    "Today",
                    "Insurance customers usually need trust and value clarity.",
                    ActionType.SEND_BROCHURE
                )

            "loan" in p || "finance" in p || "bank" in p ->
                NextBestAction(
                    "Run eligibility check",
                    "Collect salary, CIBIL, existing EMI, and documents for approval next step.",
                    Priority.HIGH,
                    "Today",
                    "Finance conversations need eligibility clarity.",
                    ActionType.COLLECT_DOCUMENTS
                )

            "recruit" in p ->
                NextBestAction(
                    "Confirm candidate details",
                    "Ask current CTC, expected CTC, notice period, and interview availability.",
                    Priority.HIGH,
                    "Today",
                    "Recruitment deals depend on fit and availability.",
                    ActionType.ASK_CLARIFYING_QUESTION
                )

            "education" in p ->
                NextBestAction(
                    "Send course plan",
                    "Share fees, batch timing, demo class, and admission deadline.",
                    Priority.MEDIUM,
                    "Today",
                    "Education leads need clear course and deadline.",
                    ActionType.SEND_BROCHURE
                )

            "medical" in p || "clinic" in p ->
                NextBestAction(
                    "Confirm appointment follow-up",
                    "Share appointment slot, report checklist, and care instructions without giving diagnosis.",
                    Priority.HIGH,
                    "Today",
                    "Medical calls need safe administrative next steps.",
                    ActionType.SCHEDULE_MEETING
                )

            "legal" in p ->
                NextBestAction(
                    "Collect case documents",
                    "Ask for required documents and schedule consultation. Do not provide fabricated legal advice.",
                    Priority.HIGH,
                    "Today",
                    "Legal conversations need documents and consultation flow.",
                    ActionType.COLLECT_DOCUMENTS
                )

            else ->
                NextBestAction(
                    "Send clear next-step message",
                    "Summarize need, address concern, and ask for a specific confirmation.",
                    Priority.HIGH,
                    "Today",
                    "A clear CTA improves follow-up conversion.",
                    ActionType.SEND_MESSAGE
                )
        }

        // The title comes from the category's enum name, with underscores turned into spaces. For
        // example, APPROVAL_REQUIRED gives "Handle approval required objection". The description
        // is the objection's `recommendedResponse` unchanged.
        val objectionAction = objection?.let {
            NextBestAction(
                "Handle ${it.category.name.lowercase().replace('_', ' ')} objection",
                it.recommendedResponse,
                Priority.HIGH,
                "Before next call",
                "Customer raised an objection that can block conversion.",
                ActionType.ASK_CLARIFYING_QUESTION
            )
        }

        val buyingAction =
            if (buyingSignal)
                // Only the first two signal texts are quoted, joined by ", ". For example, three
                // signals "asked price", "asked EMI" and "asked visit" produce "Customer showed:
                // asked price, asked EMI.".
                NextBestAction(
                    "Act on buying signal",
                    "Customer showed: ${buyingSignals.take(2).joinToString { x -> x.signal }}. Send the next step while interest is fresh.",
                    Priority.HIGH,
                    "Within 2 hours",
                    "Buying signals decay if follow-up is delayed.",
                    ActionType.SEND_MESSAGE
                )
            else null

        val riskAction =
            if (risk)
                // The text is the same whatever the number or kind of risks; their presence alone
                // decides whether this action appears.
                NextBestAction(
                    "Reduce deal risk",
                    "Clarify uncertainty and confirm decision maker, budget, timeline, and next action.",
                    Priority.MEDIUM,
                    "Today",
                    "Risk signals were detected in the conversation.",
                    ActionType.CALL_BACK
                )
            else null

        // Buying signal first, then objection, profession and risk; duplicate
        // titles are dropped and at most four actions are returned.
        return listOfNotNull(buyingAction, objectionAction, professionAction, riskAction)
            .distinctBy { it.title }
            .take(4)
    }
}
