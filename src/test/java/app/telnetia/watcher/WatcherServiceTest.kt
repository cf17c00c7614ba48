/*
 * Checks the watcher's two halves under Robolectric: a foreground WatcherService that turns a
 * closed recording in a watched folder into a queue row, and UploadWorker, which sends queued rows
 * to the server. The first test plays the kernel by calling the folder monitor's onEvent itself,
 * then plays WorkManager by marking the upload work's constraints met, and checks the stored
 * transcript and the posted notification. The second runs the worker once on a queued content URI
 * whose stream throws on read. waitFor pumps the main looper with short sleeps for up to 15 s.
 */
package app.telnetia.watcher

import android.app.Notification
import android.app.NotificationManager
import android.net.Uri
import android.os.FileObserver
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import app.telnetia.TelnetiaApplication
import app.telnetia.data.QueuedFile
import app.telnetia.testing.ServerCalls
import app.telnetia.testing.Wav
import app.telnetia.testing.clearAppDatabase
import java.io.File
import java.io.IOException
import java.io.InputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** A recording finished in a watched folder is queued, uploaded and announced. */
@RunWith(RobolectricTestRunner::class)
class WatcherServiceTest {
    /**
     * Cast each time, since the test reads the app's database and preferences directly.
     */
    private val app: TelnetiaApplication get() = RuntimeEnvironment.getApplication() as TelnetiaApplication

    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!cond() && System.currentTimeMillis() < end) {
            shadowOf(android.os.Looper.getMainLooper()).idle(); Thread.sleep(50)
        }
        // The condition is checked once more after the deadline, so a failure reports what was
        // awaited.
        assertTrue(what, cond())
    }

    @Test
    fun newRecordingInAWatchedFolderIsUploadedAndAnnounced() {
        clearAppDatabase(app) // the database outlives each test's Application: count this test's transcripts only
        // Must run before WorkManager.getInstance is used, so the app's work goes to the test
        // WorkManager and its driver.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        ServerCalls.signIn(app, "watch@test.local")
        val folder = File(app.filesDir, "Recordings/Call").apply { mkdirs() }
        // Set before the service is built, so it starts with this folder watched and the watcher
        // enabled.
        app.prefs.watchedFolders = setOf(folder.path)
        app.prefs.watcherEnabled = true

        val service = Robolectric.buildService(WatcherService::class.java).create().startCommand(0, 1).get()
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The service has gone to the foreground with a notification saying it is watching.
        assertTrue(shadowOf(service).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE)!!.contains("watching"))

        // The kernel's part: the recorder closes the file it wrote.
        File(folder, "call1.wav").writeBytes(Wav.bytes(20, "Customer asked for pricing. We agreed to send a proposal on Friday."))
        // Reads the service's monitors by reflection; single() also requires exactly one monitor
        // for the one folder.
        ReflectionHelpers.getField<List<FolderMonitor>>(service, "monitors").single().onEvent(FileObserver.CLOSE_WRITE, "call1.wav")
        // The close event alone has to put one row in the upload queue.
        waitFor("queued") { runBlocking { app.database.queue().count() } == 1 }

        // WorkManager's part: the network is there, so the queued upload work runs.
        val wm = WorkManager.getInstance(app)
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        waitFor("uploaded") {
            wm.getWorkInfosForUniqueWork("telnetia_watcher_upload").get()
                .filter { it.state == WorkInfo.State.ENQUEUED }.forEach { driver.setAllConstraintsMet(it.id) }
            // Each poll marks every still-enqueued upload work's constraints met, so work enqueued
            // after the first poll runs too; the wait ends when the queue is empty and the file's
            // notification is posted.
            runBlocking { app.database.queue().count() } == 0 &&
                nm.allNotifications.any { it.extras.getString(Notification.EXTRA_TITLE) == "📝 call1.wav" }
        }
        // Looked up by the file's full path and its name.
        val transcript = runBlocking { app.database.transcripts().findLatestForSource(File(folder, "call1.wav").path, "call1.wav") }!!
        assertTrue(transcript.transcriptText.contains("pricing"))
        // countSince(0) counts every transcript, so exactly one was stored.
        assertEquals(1, runBlocking { app.database.transcripts().countSince(0) })
    }

    /** The watcher's upload: a recording that can't be read at this moment stays queued for a retry. */
    @Test
    fun aRecordingThatFailsToReadStaysQueuedForARetry() {
        clearAppDatabase(app)
        ServerCalls.signIn(app, "stage@test.local")
        val uri = Uri.parse("content://media/external/audio/media/77")
        shadowOf(app.contentResolver).registerInputStream(uri, object : InputStream() {
            override fun read(): Int = throw IOException("I/O error")
        })
        // The row is inserted directly with the content URI as its path, so the worker's read hits
        // the throwing stream.
        runBlocking { app.database.queue().insert(QueuedFile(filePath = uri.toString(), fileName = "call77.wav", fileSize = 10)) }

        // One run of the worker, without WorkManager scheduling it.
        val result = runBlocking { TestListenableWorkerBuilder.from(app, UploadWorker::class.java).build().doWork() }

        // A read failure asks WorkManager to retry instead of failing the work.
        assertEquals(ListenableWorker.Result.retry(), result)
        // Long.MAX_VALUE as the limit still returns the row, now marked failed.
        val row = runBlocking { app.database.queue().nextPending(Long.MAX_VALUE) }!!
        assertEquals("failed", row.status)
        // The exception's message is kept as the row's last error.
        assertEquals("I/O error", row.lastError)
    }
}
