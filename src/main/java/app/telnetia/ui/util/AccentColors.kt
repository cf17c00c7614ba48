/*
 * Maps each feature area to the color resource id of its accent, so callers look accents up by
 * feature instead of by color.
 */
package app.telnetia.ui.util

import app.telnetia.R

/**
 * Centralized accent color resources.
 */
object AccentColors {
    /**
     * Some entries share one resource: HOME with TRANSCRIPTION, and AI_SUMMARIES with PAYWALL.
     */
    val HOME = R.color.v2_accent_pulse_blue
    val TRANSCRIPTION = R.color.v2_accent_pulse_blue
    val AI_SUMMARIES = R.color.v2_accent_neuro_purple
    val AI_COACH = R.color.v2_accent_growth_green
    val AUTO_FOLLOWUPS = R.color.v2_accent_action_orange
    val SEARCH = R.color.v2_accent_scan_cyan
    val DEAL_SUMMARIES = R.color.v2_accent_revenue_gold
    val SPEAKER_SUMMARIES = R.color.v2_accent_human_signal
    val SECURITY = R.color.v2_accent_trust_shield
    val PAYWALL = R.color.v2_accent_neuro_purple
}
