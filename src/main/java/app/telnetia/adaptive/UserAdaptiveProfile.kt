/*
 * Describes a user's work setting and coaching preferences, with defaults that apply before any
 * profile is saved.
 */
package app.telnetia.adaptive

/**
 * Each timestamp default is evaluated on its own when an instance is built, so the two values can
 * differ slightly.
 */
data class UserAdaptiveProfile(
    val profession: String = "General Professional",
    val businessType: String = "General",
    val mainGoal: String = "Improve conversations and follow-ups",
    val typicalCallType: String = "Mixed",
    val customerType: String = "Customers / Clients",
    val preferredFollowUpChannel: String = "WhatsApp / Message",
    val preferredTone: String = "Professional",
    val dealCycleType: String = "Balanced",
    val reminderPreference: String = "Same day follow-up",
    val coachingIntensity: String = "Balanced",
    val languagePreference: String = "Auto",
    val enableSalesCoaching: Boolean = true,
    val enableSupportCoaching: Boolean = true,
    val enablePersonalProductivity: Boolean = true,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
)
