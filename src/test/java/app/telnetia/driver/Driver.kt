package app.telnetia.driver

import app.telnetia.testing.Device
import app.telnetia.testing.MediaStoreStandIn
import org.junit.Assume.assumeTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream

/**
 * Runs the app from its launcher inside Robolectric and lets a person drive it with typed commands, read
 * from the file named by the system property `driver.script` (`-` for standard input). Without that
 * property the test is skipped, so the normal test run passes over it.
 *
 * Commands, one a line (`#` starts a comment):
 * `tap TEXT|ID`, `type ID TEXT`, `back`, `show`, `account EMAIL NAME`, `grant`, `deny`, `wait MS`,
 * `launch` (the app opened again), `pick FILE` (a person picks a file in the picker the app opened), `mic FILE`
 * (what the microphone hears while the app records: the host puts FILE where the app's recorder writes),
 * `web URL`, `bridge NAME METHOD ARG...` (what the shown web page would do), `put HOSTFILE [PATH]` (copies a file
 * of this machine onto the device's storage, by default into `Recordings/`, where the media index
 * [MediaStoreStandIn] lists it), `quit`. After each command it prints the screen (see [Device.screen]).
 *
 * From a file: `mvn -B -q -o test -Dtest=Driver -Ddriver.script=FILE`. From standard input the test has to
 * run in Maven's own JVM, and the build's exec step must not pump Maven's standard input into aapt's tool:
 * `mvn -B -q -o test -Dtest=Driver -Ddriver.script=- -DforkCount=0 -Drobolectric.usePreinstrumentedJars=false
 * -Dexec.outputFile=target/android-resources.log`.
 */
@RunWith(RobolectricTestRunner::class)
class Driver {
    @Test
    fun run() {
        val script = System.getProperty("driver.script")
        assumeTrue("no -Ddriver.script", !script.isNullOrBlank())
        val stdin = script == "-"
        // A forked test JVM's standard input is surefire's own channel; Maven's is reached with -DforkCount=0.
        check(!stdin || System.getProperty("surefire.real.class.path") == null) {
            "-Ddriver.script=- needs -DforkCount=0 -Drobolectric.usePreinstrumentedJars=false -Dexec.outputFile=target/android-resources.log"
        }
        // FileDescriptor.in: surefire replaces System.in in Maven's JVM
        val input = if (stdin) FileInputStream(FileDescriptor.`in`).bufferedReader() else File(script).bufferedReader()
        MediaStoreStandIn.install()
        val device = Device.launch()
        print(device.screen())
        while (true) {
            if (stdin) { print("> "); System.out.flush() }
            val line = input.readLine()?.trim() ?: break
            if (line.isEmpty() || line.startsWith("#")) continue
            if (!stdin) println("> $line")
            val (cmd, rest) = line.split(Regex("\\s+"), limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            if (cmd == "quit") break
            try {
                when (cmd) {
                    "tap" -> device.tap(rest)
                    "type" -> rest.split(Regex("\\s+"), limit = 2).let { device.type(it[0], it.getOrElse(1) { "" }) }
                    "back" -> device.back()
                    "show" -> device.settle()
                    "account" -> rest.split(Regex("\\s+"), limit = 2).let { device.account(it[0], it.getOrElse(1) { "" }) }
                    "grant", "deny" -> device.answerPermissions(cmd == "grant")
                    "wait" -> device.waitFor(rest.toLongOrNull() ?: throw Device.Refused("wait MS"))
                    "launch" -> device.launchApp()
                    "pick" -> device.pick(File(rest))
                    "mic" -> device.mic(File(rest))
                    "web" -> device.webNavigate(rest)
                    "bridge" -> rest.split(Regex("\\s+")).let { device.webBridge(it[0], it.getOrElse(1) { "" }, it.drop(2)) }
                    "put" -> put(rest)
                    else -> { println("? tap, type, back, show, account, grant, deny, wait, launch, pick, mic, web, bridge, put, quit"); continue }
                }
            } catch (e: Device.Refused) {
                println("? ${e.message}")
            } catch (t: Throwable) {
                println("! the app threw: $t")
                t.stackTrace.take(8).forEach { println("!     at $it") }
            }
            print(device.screen())
        }
        System.out.flush()
    }

    /** `put HOSTFILE [PATH]`: a person copies a recording from this machine onto the phone. */
    private fun put(args: String) {
        val parts = args.split(Regex("\\s+"), limit = 2).filter { it.isNotEmpty() }
        val host = File(parts.firstOrNull() ?: throw Device.Refused("put HOSTFILE [PATH]"))
        if (!host.isFile) throw Device.Refused("no such file here: $host")
        val copied = MediaStoreStandIn.put(parts.getOrNull(1) ?: "Recordings/${host.name}", host.readBytes())
        println("put: ${copied.absolutePath} (${copied.length()} bytes)")
    }
}
