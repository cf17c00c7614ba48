/*
 * Checks that each non-fatal error captured after installing the crash guard is written as a
 * "crash-" report file under telnetia_crashes in the external files directory. The report carries
 * its hint, and repeats are counted in index.txt.
 */
package app.telnetia.runtime

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** A non-fatal error is written as a report file, and the index counts repeats of one signature. */
@RunWith(RobolectricTestRunner::class)
class TelnetiaCrashGuardTest {
    @Test
    fun nonFatalReportsAreWrittenAndCountedBySignature() {
        val ctx = RuntimeEnvironment.getApplication()
        TelnetiaCrashGuard.install(ctx)
        repeat(2) { TelnetiaCrashGuard.captureNonFatal(IllegalStateException("boom"), "test") }

        val dir = File(ctx.getExternalFilesDir(null), "telnetia_crashes")
        val reports = dir.listFiles { f -> f.name.startsWith("crash-") }!!
        assertTrue(reports.isNotEmpty())
        assertTrue(reports.first().readText().contains("hint=test"))
        val index = File(dir, "index.txt").readLines()
        assertEquals(1, index.size)
        // Both captures throw the same exception with one message, so they share a single index
        // line whose second "|" field counts 2.
        assertEquals("2", index.single().split("|")[1])
    }
}
