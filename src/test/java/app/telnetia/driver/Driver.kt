package app.telnetia.driver

import app.telnetia.testing.Device
import app.telnetia.testing.MediaStoreStandIn
import app.telnetia.testing.startHostWorkManager
import org.junit.Assume.assumeTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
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
 * The host's events: `push KEY=VALUE ...` (a push data message, values may hold spaces), `broadcast ACTION`
 * (e.g. `broadcast BOOT_COMPLETED`, short for android.intent.action.BOOT_COMPLETED), `clock +DURATION`
 * (`+90s`, `+2h`, `+1d`; plain numbers are ms), `work` (runs the due alarms and WorkManager work) and
 * `notification TITLE` (taps a posted notification). `locale TAG` (e.g. `locale en-US`) changes the phone's language
 * and region as the system settings would; the phone starts as an Indian one (`en-rIN`, robolectric.properties).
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
        startHostWorkManager(RuntimeEnvironment.getApplication())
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
                    "push" -> device.push(Regex("(\\S+?)=(.*?)(?=\\s+\\S+?=|$)").findAll(rest).associate { it.groupValues[1] to it.groupValues[2] })
                    "broadcast" -> device.broadcast(if ('.' in rest) rest else "android.intent.action.$rest")
                    "clock" -> device.clock(duration(rest) ?: throw Device.Refused("clock +DURATION (ms, s, m, h, d)"))
                    "work" -> device.work()
                    "notification" -> device.openNotification(rest)
                    "locale" -> device.locale(rest)
                    else -> { println("? tap, type, back, show, account, grant, deny, wait, launch, pick, mic, web, bridge, put, push, broadcast, clock, work, notification, locale, quit"); continue }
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

    /** "+90s", "2h", "1d", "500ms" or a plain number of ms, in ms. */
    private fun duration(text: String): Long? {
        val m = Regex("\\+?(\\d+)(ms|s|m|h|d)?").matchEntire(text.trim()) ?: return null
        val unit = mapOf("ms" to 1L, "s" to 1_000L, "m" to 60_000L, "h" to 3_600_000L, "d" to 86_400_000L)
        return m.groupValues[1].toLong() * unit.getValue(m.groupValues[2].ifEmpty { "ms" })
    }
}
