/*
 * Stores deal outcomes for each audio item in private shared preferences, keyed by audio id, and
 * keeps a running tally for each status. mark writes the status, note and time in one batched
 * edit, and get reads them back into a DealOutcome.
 */
package app.telnetia.adaptive

import android.content.Context

class DealOutcomeStore(private val context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("telnetia_adaptive_outcomes", Context.MODE_PRIVATE)
    /**
     * Marking the same audio id again overwrites its fields but still adds one to the new status's
     * tally, so counts track mark calls, not distinct calls.
     */
    fun mark(audioId: String, status: DealOutcomeStatus, note: String = "") {
        val timestamp = System.currentTimeMillis()
        prefs.edit()
            .putString("outcome_${audioId}_status", status.name)
            .putString("outcome_${audioId}_note", note)
            .putLong("outcome_${audioId}_at", timestamp)
            .putInt("count_${status.name}", prefs.getInt("count_${status.name}", 0) + 1)
            .apply()
    }
    fun get(audioId: String): DealOutcome? = prefs.getString("outcome_${audioId}_status", null)?.let { statusName ->
        val parsedStatus = runCatching {
            // valueOf throws on an unknown name, and runCatching turns that into
            // FOLLOW_UP_PENDING, as it does for a blank name.
            if (statusName.isBlank()) DealOutcomeStatus.FOLLOW_UP_PENDING else DealOutcomeStatus.valueOf(statusName)
        }.getOrDefault(DealOutcomeStatus.FOLLOW_UP_PENDING)
        DealOutcome(audioId, parsedStatus, prefs.getString("outcome_${audioId}_note", "").orEmpty(), prefs.getLong("outcome_${audioId}_at", 0L))
    }
    fun count(status: DealOutcomeStatus): Int = prefs.getInt("count_${status.name}", 0)
}
