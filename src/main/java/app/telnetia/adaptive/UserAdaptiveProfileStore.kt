/*
 * Persists one adaptive user profile in a private SharedPreferences file and rebuilds it on
 * demand. getProfile reads every field under a fixed key, falling back to a default string, true
 * for the three flags, or the current time for the timestamps. saveProfile writes the same keys
 * and swaps blank strings for those same defaults, so a later read returns them. The two methods
 * share state only through the preferences file.
 */
package app.telnetia.adaptive

import android.content.Context
import android.content.SharedPreferences

/**
 * Stores explicit profile answers locally.
 */
class UserAdaptiveProfileStore(private val context: Context) {
    /**
     * Opened from the application context so holding the store does not keep an Activity alive;
     * MODE_PRIVATE keeps the file readable only by this app.
     */
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("telnetia_adaptive_profile", Context.MODE_PRIVATE)

    fun getProfile(): UserAdaptiveProfile {
        // Taken once so both timestamps agree when neither key is stored yet; an unsaved profile
        // therefore reports the time of this call, which changes on every read.
        val now = System.currentTimeMillis()
        // getString is declared nullable, so each elvis repeats the default to give a non-null
        // String.
        return UserAdaptiveProfile(
            profession = prefs.getString("profession", "General Professional") ?: "General Professional",
            businessType = prefs.getString("businessType", "General") ?: "General",
            mainGoal = prefs.getString("mainGoal", "Improve conversations and follow-ups") ?: "Improve conversations and follow-ups",
            typicalCallType = prefs.getString("typicalCallType", "Mixed") ?: "Mixed",
            customerType = prefs.getString("customerType", "Customers / Clients") ?: "Customers / Clients",
            preferredFollowUpChannel = prefs.getString("preferredFollowUpChannel", "WhatsApp / Message") ?: "WhatsApp / Message",
            preferredTone = prefs.getString("preferredTone", "Professional") ?: "Professional",
            dealCycleType = prefs.getString("dealCycleType", "Balanced") ?: "Balanced",
            reminderPreference = prefs.getString("reminderPreference", "Same day follow-up") ?: "Same day follow-up",
            coachingIntensity = prefs.getString("coachingIntensity", "Balanced") ?: "Balanced",
            languagePreference = prefs.getString("languagePreference", "Auto") ?: "Auto",
            enableSalesCoaching = prefs.getBoolean("enableSalesCoaching", true),
            enableSupportCoaching = prefs.getBoolean("enableSupportCoaching", true),
            enablePersonalProductivity = prefs.getBoolean("enablePersonalProductivity", true),
            createdAt = prefs.getLong("createdAt", now),
            updatedAt = prefs.getLong("updatedAt", now)
        )
    }

    fun saveProfile(profile: UserAdaptiveProfile) {
        // createdAt is kept only when positive, so a profile built with 0 is stamped now, while
        // one loaded via getProfile keeps its first time; updatedAt ignores the profile's value
        // and is always set to now. apply() writes to disk in the background, but getProfile
        // called straight after already sees the new values in memory.
        prefs.edit()
            .putString("profession", profile.profession.ifBlank { "General Professional" })
            .putString("businessType", profile.businessType.ifBlank { "General" })
            .putString("mainGoal", profile.mainGoal.ifBlank { "Improve conversations and follow-ups" })
            .putString("typicalCallType", profile.typicalCallType.ifBlank { "Mixed" })
            .putString("customerType", profile.customerType.ifBlank { "Customers / Clients" })
            .putString("preferredFollowUpChannel", profile.preferredFollowUpChannel.ifBlank { "WhatsApp / Message" })
            .putString("preferredTone", profile.preferredTone.ifBlank { "Professional" })
            .putString("dealCycleType", profile.dealCycleType.ifBlank { "Balanced" })
            .putString("reminderPreference", profile.reminderPreference.ifBlank { "Same day follow-up" })
            .putString("coachingIntensity", profile.coachingIntensity.ifBlank { "Balanced" })
            .putString("languagePreference", profile.languagePreference.ifBlank { "Auto" })
            .putBoolean("enableSalesCoaching", profile.enableSalesCoaching)
            .putBoolean("enableSupportCoaching", profile.enableSupportCoaching)
            .putBoolean("enablePersonalProductivity", profile.enablePersonalProductivity)
            .putLong("createdAt", if (profile.createdAt > 0L) profile.createdAt else System.currentTimeMillis())
            .putLong("updatedAt", System.currentTimeMillis())
            .apply()
    }

    companion object {
        /**
         * Choices offered for profession; the first entry matches the default profession.
         */
        val professions = listOf(
            "General Professional", "Real Estate", "Insurance", "Banking / Loan / Finance",
            "Sales", "Recruitment", "Legal", "Medical / Clinic", "Education", "Consulting",
            "Customer Support", "Marketing", "Business Owner", "Freelancer", "Internal Team Manager",
            "Personal User", "Other"
        )

        val goals = listOf(
            "Close deals", "Improve follow-up", "Track commitments", "Improve pitch",
            "Detect objections", "Summarize conversations", "Manage customers",
            "Improve service quality", "Improve personal productivity", "General conversation intelligence"
        )

        /**
         * The first tone and the middle intensity match the defaults for preferredTone and
         * coachingIntensity.
         */
        val tones = listOf("Professional", "Friendly", "Formal", "Direct", "Soft Reminder")
        val intensities = listOf("Light", "Balanced", "Strict")
    }
}
