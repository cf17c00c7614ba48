/*
 * Labels where a coaching result came from; FALLBACK is the result's default.
 */
package app.telnetia.adaptive

enum class AdaptiveCoachSource {
    AI,
    RULE_BASED,
    HYBRID,
    FALLBACK
}
