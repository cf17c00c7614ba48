package app.telnetia.testing

import org.robolectric.annotation.internal.DoNotInstrument
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin
import stubserver.StubServer

/**
 * The replacement backend (`stubs/server`) that tests and the driver talk to: started once, on a free
 * loopback port, the first time anything asks for it.
 *
 * The app reads its base URL once, from the system property [BASE_URL_PROPERTY], when
 * `app.telnetia.util.TelnetiaDomain` loads; so the property has to be set before the first app class
 * loads. Robolectric creates the Application before a test method runs, which is why [StartBackend]
 * starts the server from Robolectric's set-up hook rather than from the tests.
 */
object TestBackend {
    const val BASE_URL_PROPERTY = "telnetia.api.base"

    val server: StubServer by lazy {
        StubServer.start(0).also { System.setProperty(BASE_URL_PROPERTY, it.baseUrl()) }
    }
}

/**
 * Robolectric plugin (listed in `META-INF/services`) that starts [TestBackend] before Robolectric builds
 * the Application of each test, so every Robolectric test, whatever its runner, talks to the local server.
 * Robolectric makes it before its sandbox can run instrumented code, so it is not instrumented where the app's
 * package is (the Driver).
 */
@DoNotInstrument
class StartBackend : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        TestBackend.server
    }
}
