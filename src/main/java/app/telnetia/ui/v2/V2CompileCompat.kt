/*
 * Keeps job ids, candidate ids, a wallet balance and the latest transcript id in
 * TelnetiaV2CompileState, reachable from any receiver or at top level. Per-receiver values are
 * keyed by the receiver's id, clientId or name getter, found by reflection, with the class name as
 * fallback. Reads check the stored map first, then reflected getters on the receiver. Loose
 * numeric or string input is coerced to Long or Int, and input that fails coercion leaves state
 * unchanged. The backend hook functions accept any arguments and do nothing.
 */
package app.telnetia.ui.v2

fun bootstrapFromBackend(vararg ignored: Any?) {
    // Compatibility hook; intentionally does nothing.
}

fun refreshQueueFromBackend(vararg ignored: Any?) {
    // Compatibility hook; intentionally does nothing.
}

fun Any?.bootstrapFromBackend(vararg ignored: Any?) {
    // Compatibility hook; intentionally does nothing.
}

fun Any?.refreshQueueFromBackend(vararg ignored: Any?) {
    // Compatibility hook; intentionally does nothing.
}

/**
 * Fractional numbers truncate, so 3.9 gives 3. Strings are trimmed, so " 42 " gives 42 and "4x"
 * gives null.
 */
private fun telnetiaCoerceLong(value: Any?): Long? = when (value) {
    null -> null
    is Long -> value
    is Int -> value.toLong()
    is Short -> value.toLong()
    is Byte -> value.toLong()
    is Double -> value.toLong()
    is Float -> value.toLong()
    is Number -> value.toLong()
    is String -> value.trim().toLongOrNull()
    else -> value.toString().trim().toLongOrNull()
}

private fun telnetiaCoerceInt(value: Any?): Int? = when (value) {
    null -> null
    is Int -> value
    is Long -> value.toInt()
    is Short -> value.toInt()
    is Byte -> value.toInt()
    is Double -> value.toInt()
    is Float -> value.toInt()
    is Number -> value.toInt()
    is String -> value.trim().toIntOrNull()
    else -> value.toString().trim().toIntOrNull()
}

/**
 * Builds a bean getter name, so "clientId" becomes "getClientId", and invokes the first public
 * zero-argument method with that name. A missing getter or any exception from the call yields
 * null.
 */
private fun telnetiaReadGetter(receiver: Any?, propertyName: String): Any? {
    if (receiver == null) return null
    val getter = "get" + propertyName.replaceFirstChar { def -> if (def.isLowerCase()) def.titlecase() else def.toString() }
    return try {
        receiver.javaClass.methods
            .firstOrNull { method -> method.name == getter && method.parameterTypes.isEmpty() }
            ?.invoke(receiver)
    } catch (_: Throwable) {
        null
    }
}

private fun telnetiaReceiverKey(receiver: Any?): String {
    val propertyKey = telnetiaReadGetter(receiver, "id")?.toString()
        ?: telnetiaReadGetter(receiver, "clientId")?.toString()
        ?: telnetiaReadGetter(receiver, "name")?.toString()
    // When all three getters give nothing usable, every receiver of one class shares a single map
    // slot. A null receiver uses the key "null".
    return propertyKey?.takeIf { it.isNotBlank() } ?: (receiver?.javaClass?.name ?: "null")
}

var Any?.jobId: Long?
    get() {
        val key = telnetiaReceiverKey(this)
        return TelnetiaV2CompileState.jobIds[key]
            ?: telnetiaCoerceLong(telnetiaReadGetter(this, "jobId"))
            ?: telnetiaCoerceLong(telnetiaReadGetter(this, "transcriptId"))
            ?: telnetiaCoerceLong(telnetiaReadGetter(this, "serverId"))
            ?: telnetiaCoerceLong(telnetiaReadGetter(this, "id"))
    }
    set(value) {
        val parsed = telnetiaCoerceLong(value)
        val key = telnetiaReceiverKey(this)
        // Only positive parsed values are stored. Zero, negatives or unparsable input leave any
        // earlier entry in place.
        if (parsed != null && parsed > 0L) TelnetiaV2CompileState.jobIds[key] = parsed
    }

var Any?.serverCandidateId: String?
    get() {
        val key = telnetiaReceiverKey(this)
        return TelnetiaV2CompileState.candidateIds[key]
            ?.takeIf { it.isNotBlank() }
            ?: telnetiaReadGetter(this, "serverCandidateId")?.toString()?.takeIf { it.isNotBlank() }
            ?: telnetiaReadGetter(this, "serverId")?.toString()?.takeIf { it.isNotBlank() }
            ?: jobId?.takeIf { it > 0L }?.toString()
    }
    set(value) {
        val key = telnetiaReceiverKey(this)
        // Null or blank removes the entry, letting the getter fall back to the reflected
        // properties or jobId.
        if (value.isNullOrBlank()) TelnetiaV2CompileState.candidateIds.remove(key) else TelnetiaV2CompileState.candidateIds[key] = value
    }

var walletBalance: Int
    get() = TelnetiaV2CompileState.walletBalanceValue
    set(value) {
        TelnetiaV2CompileState.walletBalanceValue = value
    }

fun setWalletBalanceFromBackend(value: Any?) {
    // Unparsable input keeps the previous balance. Unlike the transcript setters, zero and
    // negatives are accepted.
    telnetiaCoerceInt(value)?.let { parsed ->
        TelnetiaV2CompileState.walletBalanceValue = parsed
    }
}

var Any?.walletBalance: Int
    get() = TelnetiaV2CompileState.walletBalanceValue
    set(value) {
        TelnetiaV2CompileState.walletBalanceValue = value
    }

fun Any?.setWalletBalanceFromBackend(value: Any?) {
    telnetiaCoerceInt(value)?.let { parsed ->
        TelnetiaV2CompileState.walletBalanceValue = parsed
    }
}

var latestProcessedTranscriptId: Long
    get() = TelnetiaV2CompileState.latestTranscriptValue
    set(value) {
        // This setter ignores zero and negative values.
        if (value > 0L) TelnetiaV2CompileState.latestTranscriptValue = value
    }

fun latestProcessedTranscriptId(): Long = TelnetiaV2CompileState.latestTranscriptValue

fun setLatestProcessedTranscriptIdFromBackend(value: Any?) {
    telnetiaCoerceLong(value)?.let { parsed ->
        if (parsed > 0L) TelnetiaV2CompileState.latestTranscriptValue = parsed
    }
}

fun Any?.latestProcessedTranscriptId(): Long = TelnetiaV2CompileState.latestTranscriptValue

var Any?.latestProcessedTranscriptId: Long
    get() = TelnetiaV2CompileState.latestTranscriptValue
    set(value) {
        if (value > 0L) TelnetiaV2CompileState.latestTranscriptValue = value
    }
