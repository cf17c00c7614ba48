package app.telnetia.tracking

import app.telnetia.testing.TestBackend
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** J74: the provider that starts with the process reports the install and the first open. */
@RunWith(RobolectricTestRunner::class)
class InstallAttributionTest {
    @Test
    fun processStartReportsInstallAndFirstOpen() {
        // The system's part at process start: create the providers the manifest declares.
        Robolectric.setupContentProvider(TelnetiaInstallAttributionProvider::class.java, "app.telnetia.installattribution")
        val end = System.currentTimeMillis() + 10_000
        fun names() = TestBackend.server.events().filter { it.sink() == "/track.gif" }.map { it.name() }
        val expected = listOf("InstallAttribution", "AppFirstOpen", "AppOpen")
        while (!names().containsAll(expected) && System.currentTimeMillis() < end) Thread.sleep(50)
        assertTrue(names().toString(), names().containsAll(expected))
    }
}
