/*
 * Records each job's processing state in SharedPreferences under a hash of its path or id, and
 * keeps one in-memory flag so at most one job runs at a time in the process. canStart claims that
 * flag, and it stays held until mark gets a terminal state or release is called.
 */
package app.telnetia.core.auditfix

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean

/** Persisted job states keyed by a stable hash, with a single-runner guard. */
object BulletproofQueue {
    enum class JobState { PENDING, UPLOADING, TRANSCRIBING, ANALYZING, COMPLETED, FAILED, RETRYING, CANCELLED }
    private val running = AtomicBoolean(false)
    private fun prefs(context: Context): SharedPreferences = context.getSharedPreferences("telnetia_bulletproof_queue", Context.MODE_PRIVATE)
    /**
     * Lower-case hex SHA-256, always 64 characters and the same across runs for the same input.
     */
    fun stableJobKey(pathOrId: String): String = MessageDigest.getInstance("SHA-256").digest(pathOrId.toByteArray()).joinToString("") { "%02x".format(it) }
    fun canStart(context: Context, pathOrId: String): Boolean {
        val key = stableJobKey(pathOrId)
        val current = prefs(context).getString("state_$key", null)
        // No stored state, or PENDING, FAILED, RETRYING or CANCELLED, falls through to the flag
        // check.
        if (current in setOf(JobState.TRANSCRIBING.name, JobState.UPLOADING.name, JobState.ANALYZING.name, JobState.COMPLETED.name)) return false
        return running.compareAndSet(false, true)
    }
    fun mark(context: Context, pathOrId: String, state: JobState) {
        prefs(context).edit().putString("state_${stableJobKey(pathOrId)}", state.name).putLong("updated_${stableJobKey(pathOrId)}", System.currentTimeMillis()).apply()
        if (state == JobState.COMPLETED || state == JobState.FAILED || state == JobState.CANCELLED) running.set(false)
    }
    fun release() = running.set(false)
}
