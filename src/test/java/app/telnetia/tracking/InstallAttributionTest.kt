package app.telnetia.tracking

import android.content.Intent
import android.net.Uri
import app.telnetia.testing.Device
import app.telnetia.testing.TestBackend
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** J74: the provider that starts with the process reports the install and the first open; a link's click id reaches the claim. */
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

    @Test
    fun aLinkWithAClickIdThatOpensTheAppIsWhatTheAttributionClaimSends() {
        val d = Device.launch()
        d.open(Intent(Intent.ACTION_VIEW, Uri.parse("telnetia://demo?click_id=clk-74")))
        d.back()
        d.waitFor(300) // the onboarding's journey card
        d.tap("Try sample summary") // a behaviour event, which carries the claimed attribution
        fun claimed() = TestBackend.server.events().filter { it.sink() == "/api/behavior/event" && it.json().contains("\"clickid\":\"clk-74\"") }
        d.until("the claim sent", 10) { claimed().isNotEmpty() }
    }
}
