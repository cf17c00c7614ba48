package app.telnetia.ui.v2

/** Shared in-memory state: wallet balance, latest transcript and id lookups. */
internal object TelnetiaV2CompileState {
    val jobIds: MutableMap<String, Long> = mutableMapOf()
    val candidateIds: MutableMap<String, String> = mutableMapOf()

    @Volatile var walletBalanceValue: Int = 0
    @Volatile var latestTranscriptValue: Long = -1L
}
