package app.telnetia.data

/** A status together with its row count. */
data class StatusCount(val status: String, val cnt: Int)
