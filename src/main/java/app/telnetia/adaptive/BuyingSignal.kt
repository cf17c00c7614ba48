/*
 * One buying cue: its label, supporting evidence text and strength.
 */
package app.telnetia.adaptive

data class BuyingSignal(
    val signal: String = "",
    val evidence: String = "",
    val strength: SignalStrength = SignalStrength.MEDIUM
)
