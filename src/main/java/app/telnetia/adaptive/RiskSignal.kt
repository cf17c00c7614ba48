/*
 * Pairs a named risk with its matched evidence text and severity.
 */
package app.telnetia.adaptive

data class RiskSignal(
    val signal: String = "",
    val evidence: String = "",
    val severity: SignalStrength = SignalStrength.MEDIUM
)
