/*
 * Wraps the scanned-audio DAO, reached through TelnetiaDatabase.get with the application context.
 * The live stream is wired once into a single mediator that every caller shares. The suspend
 * functions forward directly to DAO queries and updates.
 */
package app.telnetia.scan

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import app.telnetia.data.ScannedAudio
import app.telnetia.data.TelnetiaDatabase

/**
 * Facade over the scanned-audio DAO.
 *
 * - [liveItems] returns a [MediatorLiveData] that re-emits the active rows
 *   observed from the database (an empty list in place of null).
 * - [countByStatus] / [listSnapshot] give one-shot reads.
 */
object ScannedAudioRepository {

    private val mediator = MediatorLiveData<List<ScannedAudio>>()
    private var source: LiveData<List<ScannedAudio>>? = null

    /**
     * This flag is read outside the lock and checked again inside it, so two concurrent first
     * calls register the DAO source only once.
     */
    @Volatile private var attached = false

    fun liveItems(ctx: Context): LiveData<List<ScannedAudio>> {
        if (!attached) {
            synchronized(this) {
                if (!attached) {
                    // The application context keeps this long-lived object from holding a
                    // reference to the caller's activity.
                    val app = ctx.applicationContext
                    val src = TelnetiaDatabase.get(app).scannedAudio().observeAllActive()
                    // postValue may be called from any thread.
                    mediator.addSource(src) { mediator.postValue(it ?: emptyList()) }
                    source = src
                    attached = true
                }
            }
        }
        return mediator
    }

    suspend fun listSnapshot(ctx: Context): List<ScannedAudio> =
        TelnetiaDatabase.get(ctx.applicationContext).scannedAudio().listAllActive()

    suspend fun softDelete(ctx: Context, id: Long) {
        TelnetiaDatabase.get(ctx.applicationContext).scannedAudio().softDelete(id)
    }

    suspend fun updateProcessingStatus(
        ctx: Context,
        id: Long,
        status: String,
        processed: Boolean = false,
        transcriptId: Long? = null,
    ) {
        TelnetiaDatabase.get(ctx.applicationContext).scannedAudio()
            .updateProcessingStatus(id, status, processed, transcriptId)
    }

    /**
     * associate keys the map by status; if two rows share a status, the later row's count wins.
     */
    suspend fun countByStatus(ctx: Context): Map<String, Int> =
        TelnetiaDatabase.get(ctx.applicationContext).scannedAudio().countByStatus()
            .associate { it.status to it.cnt }
}
