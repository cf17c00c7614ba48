/*
 * Pairs a file URI with the epoch-millisecond time it was seen.
 */
package app.telnetia.data

data class ObservedFile(val uri: String, val observedAt: Long = System.currentTimeMillis())
