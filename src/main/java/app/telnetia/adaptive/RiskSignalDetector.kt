/*
 * Scans a call transcript for fixed keyword phrases, turning each matched category and any
 * objections into risk signals with a severity.
 */
package app.telnetia.adaptive

import java.util.Locale

class RiskSignalDetector {
    fun detect(transcript: String, objections: List<Objection>): List<RiskSignal> {
        // Lowercasing with the root locale makes matching case-insensitive, so every key must be
        // written in lowercase.
        val text = transcript.lowercase(Locale.ROOT)
        val out = mutableListOf<RiskSignal>()
        fun add(signal: String, evidenceRaw: String?, level: SignalStrength) {
            if (evidenceRaw != null) out.add(RiskSignal(signal = signal, evidence = evidenceRaw, severity = level))
        }
        // This is a plain substring test, and the first key in list order wins as evidence; for
        // example, "Not sure, maybe" yields "maybe".
        fun firstMatch(keys: List<String>): String? = keys.firstOrNull { text.contains(it) }
        add("Decision delayed", firstMatch(listOf("i will think", "think about", "maybe", "not sure")), SignalStrength.HIGH)
        add("Weak commitment", firstMatch(listOf("send only details", "send details", "call later")), SignalStrength.MEDIUM)
        add("Price resistance", firstMatch(listOf("too expensive", "costly", "discount")), SignalStrength.HIGH)
        add("Approval dependency", firstMatch(listOf("approval", "ask boss", "ask family", "manager")), SignalStrength.MEDIUM)
        add("Angry or unhappy customer", firstMatch(listOf("angry", "bad service", "complaint", "not happy")), SignalStrength.HIGH)
        // Objection category names are joined with the default ", " separator into one evidence
        // string.
        if (objections.isNotEmpty()) out.add(RiskSignal("Objections need handling", objections.joinToString { it.category.name }, SignalStrength.MEDIUM))
        // This keeps only the first entry for each signal name.
        return out.distinctBy { it.signal }
    }
}
