package app.telnetia.tracking

import android.content.Intent
import android.net.Uri
import app.telnetia.testing.Device
import app.telnetia.testing.TestBackend
import app.telnetia.testing.startHostProviders
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

/**
 * The provider that starts with the process reports the install and the first open; a link's click id reaches the claim.
 * The push smoke provider, started with it, registers the install's token.
 */
@RunWith(RobolectricTestRunner::class)
class InstallAttributionTest {
    @Test
    fun processStartReportsInstallAndFirstOpenAndRegistersThePushToken() {
        startHostProviders(RuntimeEnvironment.getApplication()) // the system's part at process start, as in the driver
        val end = System.currentTimeMillis() + 10_000
        fun names() = TestBackend.server.events().filter { it.sink() == "/track.gif" }.map { it.name() }
        val expected = listOf("InstallAttribution", "AppFirstOpen", "AppOpen")
        // the Application registers the same token too: the smoke provider's own registration is the one it logs
        fun smokeRegistered() = ShadowLog.getLogsForTag("TelnetiaPushSmoke").any { it.msg == "Token register response code=200" }
        fun done() = names().containsAll(expected) && smokeRegistered()
        while (!done() && System.currentTimeMillis() < end) { ShadowLooper.idleMainLooper(); Thread.sleep(50) }
        assertTrue(names().toString(), names().containsAll(expected))
        assertTrue(smokeRegistered())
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
