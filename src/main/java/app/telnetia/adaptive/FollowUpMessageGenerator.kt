/*
 * Builds follow-up message templates from an adaptive coach result and picks the wording by the
 * user's preferred tone. A non-deal call gets a single reminder. A deal call gets a primary
 * message plus fixed variants, with bracketed placeholders left for the user to fill.
 */
package app.telnetia.adaptive

class FollowUpMessageGenerator {
    fun generate(profile: UserAdaptiveProfile, result: AdaptiveCoachResult): List<FollowUpMessage> {
        // Only the reminder time from the result is used here, and it becomes "Today" when blank.
        if (!result.isDealCall) {
            return listOf(
                FollowUpMessage(
                    tone = FollowUpTone.SOFT_REMINDER,
                    channel = FollowUpChannel.GENERAL,
                    message = "Reminder from your conversation: [Action Item]. Suggested follow-up: ${result.reminderSuggestion.suggestedTime.ifBlank { "Today" }}."
                )
            )
        }

        // The first suggested action's title fills the next-step slot, and an empty list or a
        // blank purpose leaves a bracketed placeholder.
        val nextStep = result.nextBestActions.firstOrNull()?.title ?: "[Next Step]"
        val productOrService = result.conversationPurpose.ifBlank { "[Product/Service]" }
        val whatsAppMessage = "Hi [Customer Name], thanks for speaking today. Sharing the details as discussed. Shall we proceed with $nextStep?"
        val formalEmailMessage = "Subject: Follow-up from our conversation\n\nHi [Customer Name],\n\nThank you for your time. Based on our discussion, I\u2019m sharing the key details for $productOrService. The recommended next step is $nextStep.\n\nPlease confirm what works best for you.\n\nRegards"

        // distinctBy keeps the first message for each tone. A formal primary therefore drops the
        // trailing FORMAL_EMAIL entry and gives four messages, while a friendly or professional
        // primary gives five.
        return listOf(
            when {
                // "friendly" is tested before "formal", so a preference containing both gets the
                // friendly wording.
                profile.preferredTone.contains("friendly", ignoreCase = true) -> FollowUpMessage(FollowUpTone.FRIENDLY, FollowUpChannel.GENERAL, whatsAppMessage)
                profile.preferredTone.contains("formal", ignoreCase = true) -> FollowUpMessage(FollowUpTone.FORMAL_EMAIL, FollowUpChannel.EMAIL, formalEmailMessage)
                else -> FollowUpMessage(FollowUpTone.PROFESSIONAL, FollowUpChannel.GENERAL, "Hi [Customer Name], thank you for your time today. As discussed, I\u2019m sharing the details for $productOrService. Based on your interest, the best next step is $nextStep. Please confirm a convenient time to proceed.")
            },
            FollowUpMessage(FollowUpTone.SHORT_WHATSAPP, FollowUpChannel.WHATSAPP, whatsAppMessage),
            FollowUpMessage(FollowUpTone.SOFT_REMINDER, FollowUpChannel.GENERAL, "Hi [Customer Name], just following up on our conversation. Please let me know if you would like more details or help with the next step."),
            FollowUpMessage(FollowUpTone.URGENT, FollowUpChannel.GENERAL, "Hi [Customer Name], following up on our discussion. Since you showed interest, please confirm the next step today so I can assist you without delay."),
            FollowUpMessage(FollowUpTone.FORMAL_EMAIL, FollowUpChannel.EMAIL, formalEmailMessage)
        ).distinctBy { it.tone }
    }
}
